/*
 * Chooses menu item 4 and checks that the game ends with no assets left.
 */
package trial;

import org.junit.Test;

import static org.junit.Assert.assertNull;
import static trial.Phone.*;

public class ExitTest
{
	@Test
	public void slidesTheMenuOutAndEndsTheGame() throws Exception
	{
		start();
		menu();
		// Fetched before the exit, since gameClass asks the running MIDlet's loader.
		final Class<?> assets = gameClass("trial.screens.GameAssets");
		choose(4);
		waitFor("the game to end", 5000, () -> !midlet().getClass().getName().equals("trial.Trial"));
		assertNull(call(assets, "getInstance"));
	}
}

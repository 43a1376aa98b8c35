/*
 * Puts an unreadable hands.png ahead of the game's art, so the art cannot load and the menu shows
 * the low memory screen, mode 11; a key then ends the game.
 */
package trial;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static trial.Phone.*;

public class StartWithoutAssetsTest
{
	@Test
	public void showsNotEnoughMemoryWhenTheArtCannotLoadAndAKeyEndsTheGame() throws Exception
	{
		// a damaged damage icon, found before the game's own
		File damaged = new File("target/damaged-art");
		damaged.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(damaged, "hands.png"));
		out.write("not a picture".getBytes());
		out.close();
		// The emulator's arguments count only when this test is the first in its run to start the
		// game, since later starts just restart it.
		start("--appclasspath", damaged.getPath());
		final Object menu = screen();
		waitFor("the low memory screen", 10000, () -> getInt(menu, "myMode") == 11);
		assertFalse((Boolean)get(assets(), "loaded"));
		hold(KEY_5);
		waitFor("the game to end", 5000, () -> !midlet().getClass().getName().equals("trial.Trial"));
		assertEquals("org.microemu.app.launcher.Launcher", midlet().getClass().getName());
	}
}

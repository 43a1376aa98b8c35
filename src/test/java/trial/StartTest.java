/*
 * Starts the game and follows the menu canvas from the logo, mode 0, through the loading title,
 * mode 1, to the menu, mode 5, then checks what loading set.
 */
package trial;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static trial.Phone.*;

public class StartTest
{
	@Test
	public void startsOnTheLogoThenLoadsAndSlidesInTheMenuWithItsSound() throws Exception
	{
		start();
		final Object logo = screen();
		assertEquals("MenuCanvas", screenName());
		assertEquals(0, getInt(logo, "myMode"));
		waitFor("the loading title", 5000, () -> getInt(logo, "myMode") == 1);
		waitFor("the menu", 10000, () -> getInt(logo, "myMode") == 5);
		Object assets = assets();
		assertTrue((Boolean)get(assets, "loaded"));
		assertEquals(5, getInt(assets, "currentSound"));
		// The first level and the first item are the ones offered.
		assertEquals(1, getInt(logo, "levelSelected"));
		assertEquals(0, getInt(logo, "menuIndex"));
		assertTrue((Boolean)get(assets, "soundEnabled"));
	}
}

/*
 * Stores a run that reached the last level, plays that level through and checks that the win
 * screen, mode 9, leads back to the menu.
 */
package trial;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static trial.Phone.*;

public class WinTest
{
	@Test
	public void completingTheLastLevelShowsTheWinScreen() throws Exception
	{
		start();
		menu();
		// a run that reached level 16
		Object settings = gameClass("trial.utils.DeviceProbe").newInstance();
		// Index 18 is level 18 - 3 + 1 = 16.
		call(settings, "recordLevel", (byte)18);
		call(settings, "close");
		restart();
		assertEquals(16, getInt(menu(), "levelSelected"));
		choose(0);
		Object level = playing();
		assertEquals(18, getInt(level, "levelIndex"));
		rideToTheEnd(level);
		press(RIGHT_SOFT);
		menuIn(9);
		press(KEY_5);
		menu();
	}
}

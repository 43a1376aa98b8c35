/*
 * Moves the highlight round the five items and checks that the chosen level stays between 1 and
 * the highest reached.
 */
package trial;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static trial.Phone.*;

public class MenuTest
{
	@Test
	public void movesTheHighlightRoundAndKeepsTheLevelWithinThoseReached() throws Exception
	{
		start();
		Object menu = menu();
		// From item 0, 2 wraps up to the last item, 4, and 8 wraps back down.
		press(KEY_2);
		assertEquals(4, getInt(menu, "menuIndex"));
		press(KEY_8);
		assertEquals(0, getInt(menu, "menuIndex"));
		press(KEY_8);
		assertEquals(1, getInt(menu, "menuIndex"));
		press(KEY_2);
		press(KEY_6);
		assertEquals(1, getInt(menu, "levelSelected"));

		// a run that reached level 3
		Object settings = gameClass("trial.utils.DeviceProbe").newInstance();
		// Index 5 is level 5 - 3 + 1 = 3, kept both as the level to start with and as the highest.
		call(settings, "recordLevel", (byte)5);
		call(settings, "close");
		restart();
		menu = menu();
		assertEquals(3, getInt(menu, "levelSelected"));
		press(KEY_6);
		assertEquals(3, getInt(menu, "levelSelected"));
		press(KEY_4);
		press(KEY_4);
		assertEquals(1, getInt(menu, "levelSelected"));
		// 1 is the floor, just as 6 stopped at 3, the highest reached.
		press(KEY_4);
		assertEquals(1, getInt(menu, "levelSelected"));
		press(KEY_6);
		assertEquals(2, getInt(menu, "levelSelected"));
	}
}

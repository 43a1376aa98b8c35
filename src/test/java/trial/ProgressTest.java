/*
 * Completes level 1, quits level 2 from its pause menu and checks that level 2 is offered, both
 * before and after a restart.
 */
package trial;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static trial.Phone.*;

public class ProgressTest
{
	@Test
	public void theLevelARunReachedCanBeChosenAfterTheNextStart() throws Exception
	{
		start();
		choose(0);
		Object level = playing();
		rideToTheEnd(level);
		press(RIGHT_SOFT);
		playing();
		press(LEFT_SOFT);
		// 2 wraps the pause highlight from item 0 to item 2, quit.
		press(KEY_2);
		press(KEY_5);
		menuIn(10);
		press(KEY_5);
		Object menu = menu();
		assertEquals(2, getInt(menu, "levelSelected"));
		assertEquals(2, getInt(menu, "levelMax"));
		restart();
		menu = menu();
		assertEquals(2, getInt(menu, "levelSelected"));
		assertEquals(2, getInt(menu, "levelMax"));
	}
}

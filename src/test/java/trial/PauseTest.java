/*
 * Pauses a level and checks its three items: continue, restart at the checkpoint, and quit to the
 * lose screen, which is also reached after the game is hidden.
 */
package trial;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static trial.Phone.*;

public class PauseTest
{
	@Test
	public void pausesToContinueRestartOrQuit() throws Exception
	{
		start();
		choose(0);
		final Object level = playing();
		press(LEFT_SOFT);
		assertEquals(5, getInt(level, "state"));
		press(KEY_8);
		assertEquals(1, getInt(level, "menuSelection"));
		// Two presses of 2 from item 1 wrap past item 0 to item 2, and 8 then wraps to item 0,
		// which continues.
		press(KEY_2);
		press(KEY_2);
		assertEquals(2, getInt(level, "menuSelection"));
		press(KEY_8);
		press(KEY_5);
		assertEquals(1, getInt(level, "state"));

		// Restart, after a ride past the checkpoint
		hold(KEY_2);
		waitFor("a ride", 5000, () -> ((Long)get(level, "truckX")) >> 16 > 100);
		release(KEY_2);
		press(LEFT_SOFT);
		press(KEY_8);
		press(KEY_5);
		// The truck is put back at 74 pixels, the same checkpoint a crash returns it to.
		assertEquals(2 * 32 + 10, (Long)get(level, "truckX") >> 16);
		playing();

		// leaving the game pauses it
		call(level, "hideNotify");
		assertEquals(5, getInt(level, "state"));
		while (getInt(level, "menuSelection") != 2)
			press(KEY_8);
		press(KEY_5);
		menuIn(10);
		assertTrue(getInt(level, "retries") > 0);
	}
}

/*
 * Crashes five times: the first four start the level again, and the fifth shows the lose screen,
 * left with 6.
 */
package trial;

import org.junit.Test;

import static trial.Phone.*;

public class LoseTest
{
	@Test
	public void theFifthCrashEndsTheRunOnTheLoseScreen() throws Exception
	{
		start();
		choose(0);
		final Object level = playing();
		for (int crash = 1; crash <= 4; crash++) {
			crash(level);
			playing();
		}
		crash(level);
		menuIn(10);
		press(KEY_6);
		menu();
	}
}

/*
 * Rides the first level through, loads the next one and brakes there, then crashes to see the
 * truck start again at the checkpoint.
 */
package trial;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static trial.Phone.*;

public class LevelTest
{
	@Test
	public void ridesJumpsAndCompletesALevelThenLoadsTheNext() throws Exception
	{
		start();
		choose(0);
		final Object level = playing();
		// Index 3 is the first level, after the tutorial's pieces 0 to 2.
		assertEquals(3, getInt(level, "levelIndex"));
		hold(KEY_2);
		waitFor("a jump from the hump", 10000, () -> ((Long)get(level, "verticalVelocity")) < 0);
		waitFor("the end of the level", 10000, () -> getInt(level, "state") == 4);
		release(KEY_2);
		press(RIGHT_SOFT);
		playing();
		assertEquals(4, getInt(level, "levelIndex"));
		// truckX is fixed point with 16 fraction bits, so the shift gives whole pixels: 10 at a
		// level's start.
		assertEquals(10, (Long)get(level, "truckX") >> 16);

		// 8 brakes: the truck rolls back
		final Object truck = get(level, "truck");
		hold(KEY_8);
		waitFor("the truck to brake", 3000, () -> getInt(truck, "speed") < 0);
		release(KEY_8);
	}

	@Test
	public void aBadLandingCrashesAndTheTruckStartsAgainAtTheCheckpointDamaged() throws Exception
	{
		start();
		choose(0);
		final Object level = playing();
		crash(level);
		waitFor("the start again", 5000, () -> getInt(level, "retries") == 1);
		// 2 * 32 + 10 = 74 pixels, which is 10 past the left edge of tile column 2 with 32-pixel
		// tiles.
		assertEquals(2 * 32 + 10, (Long)get(level, "truckX") >> 16);
		assertTrue(getInt(level, "state") >= 6);
	}
}

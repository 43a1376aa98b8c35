/*
 * Plays the tutorial's three pieces, paging through each piece's texts with the right soft key
 * before riding it, and ends on the menu.
 */
package trial;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static trial.Phone.*;

public class TutorialTest
{
	@Test
	public void leadsThroughItsThreePiecesAndBackToTheMenu() throws Exception
	{
		start();
		choose(1);
		waitFor("the tutorial", 15000, () -> "LevelScreen".equals(screenName()));
		final Object level = screen();
		final int[] texts = { 3, 3, 1 };
		for (int piece = 0; piece < 3; piece++) {
			final int shown = piece;
			// State 8 shows a piece's texts; pieces 0, 1 and 2 have 3, 3 and 1 of them.
			waitFor("the texts of piece " + piece, 15000, () -> getInt(level, "levelIndex") == shown && getInt(level, "state") == 8);
			for (int text = 0; text < texts[piece]; text++) {
				assertEquals(text, getInt(level, "dialogIndex"));
				press(RIGHT_SOFT);
			}
			assertEquals(1, getInt(level, "state"));
			rideToTheEnd(level);
			press(RIGHT_SOFT);
		}
		menu();
		assertEquals(5, getInt(assets(), "currentSound"));
	}
}

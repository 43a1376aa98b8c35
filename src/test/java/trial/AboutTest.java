/*
 * Opens the credits from menu item 3 and checks that only the right soft key leaves them.
 */
package trial;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static trial.Phone.*;

public class AboutTest
{
	@Test
	public void showsTheCreditsAndTheRightSoftKeyGoesBack() throws Exception
	{
		start();
		choose(3);
		final Object menu = screen();
		waitFor("the credits", 5000, () -> getInt(menu, "myMode") == 6);
		// The left soft key and 5 must leave the credits showing, in mode 6.
		press(LEFT_SOFT);
		press(KEY_5);
		assertEquals(6, getInt(menu, "myMode"));
		press(RIGHT_SOFT);
		waitFor("the menu again", 5000, () -> getInt(menu, "myMode") == 5);
	}
}

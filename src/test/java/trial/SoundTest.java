/*
 * Switches the sound on and off from menu item 2 and checks that the choice survives a restart.
 */
package trial;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static trial.Phone.*;

public class SoundTest
{
	@Test
	public void switchesTheSoundAndKeepsTheChoiceForTheNextStart() throws Exception
	{
		start();
		choose(2);
		Object menu = screen();
		assertEquals(2, getInt(menu, "menuIndex"));
		// After item 2 is chosen the sound reads off; 6 then turns it on and 4 turns it off.
		assertFalse((Boolean)get(assets(), "soundEnabled"));
		press(KEY_6);
		assertTrue((Boolean)get(assets(), "soundEnabled"));
		press(KEY_4);
		assertFalse((Boolean)get(assets(), "soundEnabled"));
		restart();
		menu();
		assertFalse((Boolean)get(assets(), "soundEnabled"));
	}
}

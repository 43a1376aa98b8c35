package trial.utils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * draws the game's texts in its colours
 */
public class TextRenderer
{
	/*
	 * draws a text at the anchor (0 is top left, as MIDP has it), the active one highlighted
	 */
	public static void drawText(Graphics g, Font font, String text, int x, int y, int anchor, boolean active)
	{
		g.setFont(font);
		if (active)
			g.setColor(255, 204, 0);
		else
			g.setColor(255, 255, 255);
		g.drawString(text, x, y, anchor);
	}
}

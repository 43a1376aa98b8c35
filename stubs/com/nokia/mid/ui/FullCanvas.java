/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves.
 * A Canvas in full-screen mode: the whole screen is the game's, and the
 * soft keys reach keyPressed (-6 left, -7 right).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}

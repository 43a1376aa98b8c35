package trial;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import trial.screens.GameAssets;
import trial.screens.MenuCanvas;

/*
 * the MIDlet, it starts the game on its logo and switches between the screens
 */
public class Trial extends MIDlet
{
	protected void startApp()
	{
		// a resumed game keeps the screen it has
		if (Display.getDisplay(this).getCurrent() != null)
			return;
		// GameAssets is initialized before the first MenuCanvas is built.
		GameAssets.initialize(this);
		setScreen(new MenuCanvas(this, MenuCanvas.MODE_STARTUP));
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		// only what was loaded is disposed
		GameAssets assets = GameAssets.getInstance();
		if (assets != null && assets.loaded)
			assets.dispose();
	}

	/*
	 * shows the given screen
	 */
	public void setScreen(Displayable screen)
	{
		Display.getDisplay(this).setCurrent(screen);
	}

	/*
	 * shows the menu in the given mode
	 */
	public void showScreen(byte mode)
	{
		setScreen(new MenuCanvas(this, mode));
	}

	/*
	 * ends the game
	 */
	public void exit()
	{
		// notifyDestroyed does not call destroyApp, so the assets are disposed of here, before the
		// MIDlet reports that it has ended.
		destroyApp(true);
		notifyDestroyed();
	}
}

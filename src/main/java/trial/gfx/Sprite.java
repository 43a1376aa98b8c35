package trial.gfx;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * an image of equally sized frames, one above the other
 */
public class Sprite
{
	private Image image;
	/**
	 * Bytes hold the sizes and frame numbers, so none of them may pass 127.
	 */
	private byte frameWidth;
	private byte frameHeight;
	// the frames drawn by draw, and the one it is on
	private byte firstFrame;
	private byte lastFrame;
	private byte frame;
	// how many draws a frame stays before the next one
	private byte frameDelay;
	private byte ticks;
	
	public Sprite(String imageName, byte frameWidth, byte frameHeight, byte frameDelay)
	{
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.frameDelay = frameDelay;
		try {
			image = Image.createImage("/"+imageName);
		} catch (Exception ex) {
			System.out.println("error loading "+ex.toString());
		}
	}
	
	public void setFrameRange(byte first, byte last)
	{
		firstFrame = first;
		lastFrame = last;
		frame = first;
	}
	
	public void setFrameDelay(byte ticks)
	{
		frameDelay = ticks;
	}
	
	/*
	 * draws the given frame with its top left corner at x, y, leaving the clip as it was
	 */
	public void drawFrame(Graphics g, int frame, int x, int y)
	{
		int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
		// clipRect narrows whatever clip is already set, so a frame never draws outside it.
		g.clipRect(x, y, frameWidth, frameHeight);
		// Moving the image up by the frames above puts this frame at y. For example, frame 2 with
		// a height of 16 draws the image at y - 32.
		g.drawImage(image, x, y - frame * frameHeight, 0);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	/*
	 * draws the current frame, and when animating moves on to the next one after the delay
	 */
	public void draw(Graphics g, int x, int y, boolean animate)
	{
		drawFrame(g, frame, x, y);
		// A frame stays for frameDelay + 1 draws. With a delay of 2 it changes on every third
		// draw.
		if (animate && ++ticks > frameDelay) {
			ticks = 0;
			if (frame == lastFrame)
				frame = firstFrame;
			else
				frame++;
		}
	}
	
	public void dispose()
	{
		image = null;
	}
}

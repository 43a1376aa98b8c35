/*
 * Combines a body sprite and two wheel sprites into one drawable bike and holds the per-pose
 * geometry that places the wheels against the body. setPose maps a pose index through a lookup
 * table to a body frame and sets all four wheel offsets for that frame. draw then renders the body
 * and wheels at those offsets, picking the wheel animation delay from speed. The wheel getters add
 * half or full wheel size (22 px) plus pose-specific corrections to those offsets. The constructor
 * calls reset, so pose geometry is set before the first draw; a nonzero crashTime marks the
 * crashed state.
 */
package trial.gfx;

import javax.microedition.lcdui.Graphics;

import trial.screens.GameAssets;

/*
 *  the sprite that encompasses the bike, so it gets simpler to deal with
 */
public class BikeSprite 
{
	// the body sprite
	public Sprite bodySprite;
	/**
	 * Extra vertical shift added to the bodyY passed to draw; reset sets it to 0.
	 */
	public int bodyDrawY;
	// the wheels
	public Sprite frontWheel;
	/**
	 * Wheel positions are offsets from the centerX/centerY passed to draw, and setPose rewrites
	 * them on every pose change.
	 */
	public int frontWheelX;
	public int frontWheelY;
	/**
	 * Added only in getFrontWheelBottomY, never in draw.
	 */
	public int frontWheelOffset;
	public Sprite rearWheel;
	public int rearWheelX;
	public int rearWheelY;
	public int rearWheelOffset;
	/**
	 * Added to the rear wheel's y in draw only; getRearWheelBottomY uses rearWheelOffset instead.
	 */
	public int rearDrawY;
	// the pose (how the bike leans)
	public byte pose;
	/**
	 * The body image frame for the current pose, taken from the table in setPose.
	 */
	public int poseFrame;
	// the truck's speed
	public int speed;
	// when the truck crashed
	public long crashTime;
	/**
	 * These four timing fields are set to -1 or 0 by reset and are not read elsewhere in this
	 * class.
	 */
	public long tickStart;
	public long prevTick;
	public long pendingTime;
	public long accumulatedTime;
	
	/*
	 * constructor
	 */
	public BikeSprite()
	{	
		// the body sprite
		final int BODY_W = 64;
		final int BODY_H = 64;
		// draw picks the body frame itself through drawFrame with poseFrame, so this range only
		// pins the sprite's own frame.
		bodySprite = new Sprite("bike.png", (byte)BODY_W, (byte)BODY_H, (byte)1);
		bodySprite.setFrameRange((byte)0, (byte)0);
		// the front wheel
		final int WHEEL_W = 22;
		final int WHEEL_H = 22;
		frontWheel = new Sprite("wheelf.png", (byte)WHEEL_W, (byte)WHEEL_H, (byte)0);
		// Frames 0 to 3 make up the wheel's spin cycle; both wheels load the same image.
		frontWheel.setFrameRange((byte)0, (byte)3);
		rearWheel = new Sprite("wheelf.png", (byte)WHEEL_W, (byte)WHEEL_H, (byte)0);
		rearWheel.setFrameRange((byte)0, (byte)3);
		// reset
		reset();
	}
	
	/*
	 * reset
	 */
	public void reset()
	{
		// set the starting pose
		pose = 18;
		// Pose 18 maps to body frame 0 through the table in setPose.
		setPose(pose);
		// reset 
		speed = 0;
		prevTick = -1;
		tickStart = -1;
		pendingTime = accumulatedTime = 0;
		crashTime = 0;
		bodyDrawY = rearDrawY = 0;
		rearWheelOffset = frontWheelOffset = 0;
	}
	
	/*
	 * draws our bike
	 */
	public void draw(Graphics g, int centerX, int centerY, int bodyY, boolean paused)
	{	
		// turn the wheels
		boolean turnWheels = false;
		// if the truck moves
		if (speed != 0) {
			// Delay falls as speed rises, e.g. speed 80 gives delay 1. Any negative (reverse)
			// speed lands in the last branch and gets delay 4.
			turnWheels = true;
			// select the wheels' frame delay
			int delay = 0;
			// the faster, the shorter
			if (speed > 100)
				delay = 0;
			else if (speed > 75)
				delay = 1;
			else if (speed > 50)
				delay = 2;
			else if (speed > 25)
				delay = 3;
			else
				delay = 4;
			// update the wheel
			frontWheel.setFrameDelay((byte)delay);
			rearWheel.setFrameDelay((byte)delay);
		}
		// Pausing overrides turnWheels after the delays are already updated, so the wheels hold
		// their frame while their delay still follows speed.
		if (paused)
			turnWheels = false;
		// draw the body
		bodySprite.drawFrame(g, poseFrame, centerX, bodyY+bodyDrawY);
		// the front wheel
		frontWheel.draw(g, centerX + frontWheelX, centerY + frontWheelY, turnWheels);
		// and the rear wheel
		rearWheel.draw(g, centerX + rearWheelX, centerY + rearWheelY+rearDrawY, turnWheels);
	}
	
	/*
	 * sets our pose
	 */
	public void setPose(byte pose)
	{
		// save the pose
		this.pose = pose;
		// translate the pose number to the image
		final byte poseFrames[] = { 18, 17, 16, 15, 14, 13, 12, 11, 10,  9,  8,  7,  6,  5,  4,  3,  2,  1,  0, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35 };
		// pose must be 0 to 35 or this index throws. Poses 0 to 18 map in reverse to frames 18 to
		// 0, and poses 19 to 35 map to the same frame number.
		poseFrame = poseFrames[pose];
		// save the poses
		switch (poseFrame) {
			case 0:
				frontWheelX = 2;
				frontWheelY = 36-2;
				rearWheelX = 44;
				rearWheelY = 36-2;
			break;
			case 1:
				frontWheelX = 5;
				frontWheelY = 36+1;
				rearWheelX = 45;
				rearWheelY = 36-6;
			break;
			case 2:
				frontWheelX = 7;
				frontWheelY = 36+3;
				rearWheelX = 47;
				rearWheelY = 36-10;
			break;
			case 3:
				frontWheelX = 11;
				frontWheelY = 36+6;
				rearWheelX = 46;
				rearWheelY = 36-15;
			break;
			case 4:
				frontWheelX = 14;
				frontWheelY = 36+7;
				rearWheelX = 45;
				rearWheelY = 36-20;
			break;
			case 5:
				frontWheelX = 17;
				frontWheelY = 36+7;
				rearWheelX = 44;
				rearWheelY = 36-25;
			break;
			case 6:
				frontWheelX = 21;
				frontWheelY = 36+8;
				rearWheelX = 42;
				rearWheelY = 36-28;
			break;
			case 7:
				frontWheelX = 25;
				frontWheelY = 36+7;
				rearWheelX = 39;
				rearWheelY = 36-32;
			break;
			case 8:
				frontWheelX = 29;
				frontWheelY = 36+6;
				rearWheelX = 37;
				rearWheelY = 36-35;
			break;
			case 9:
				frontWheelX = 32;
				frontWheelY = 36+4;
				rearWheelX = 33;
				rearWheelY = 36-37;
			break;
			case 10:
				frontWheelX = 36;
				frontWheelY = 36+2;
				rearWheelX = 29;
				rearWheelY = 36-39;
			break;
			case 11:
				frontWheelX = 38;
				frontWheelY = 36-1;
				rearWheelX = 24;
				rearWheelY = 36-40;
			break;
			case 12:
				frontWheelX = 40;
				frontWheelY = 36-4;
				rearWheelX = 20;
				rearWheelY = 36-40;
			break;
			case 13:
				frontWheelX = 42;
				frontWheelY = 36-8;
				rearWheelX = 16;
				rearWheelY = 36-39;
			break;
			case 14:
				frontWheelX = 43;
				frontWheelY = 36-12;
				rearWheelX = 12;
				rearWheelY = 36-38;
			break;
			case 15:
				frontWheelX = 44;
				frontWheelY = 36-16;
				rearWheelX = 8;
				rearWheelY = 36-36;
			break;
			case 16:
				frontWheelX = 43;
				frontWheelY = 36-20;
				rearWheelX = 5;
				rearWheelY = 36-34;
			break;
			case 17:
				frontWheelX = 42;
				frontWheelY = 36-24;
				rearWheelX = 2;
				rearWheelY = 36-31;
			break;
			case 18:
				frontWheelX = 41;
				frontWheelY = 36-27;
				rearWheelX = -1;
				rearWheelY = 36-27;
			break;
			case 19:
				frontWheelX = -1;
				frontWheelY = 36-7;
				rearWheelX = 40;
				rearWheelY = 36+0;
			break;
			case 20:
				frontWheelX = -2;
				frontWheelY = 36-11;
				rearWheelX = 37;
				rearWheelY = 36+3;
			break;
			case 21:
				frontWheelX = -2;
				frontWheelY = 36-15;
				rearWheelX = 34;
				rearWheelY = 36+5;
			break;
			case 22:
				frontWheelX = -2;
				frontWheelY = 36-19;
				rearWheelX = 30;
				rearWheelY = 36+7;
			break;
			case 23:
				frontWheelX = -1;
				frontWheelY = 36-23;
				rearWheelX = 26;
				rearWheelY = 36+8;
			break;
			case 24:
				frontWheelX = 1;
				frontWheelY = 36-26;
				rearWheelX = 21;
				rearWheelY = 36+9;
			break;
			case 25:
				frontWheelX = 3;
				frontWheelY = 36-30;
				rearWheelX = 18;
				rearWheelY = 36+9;
			break;
			case 26:
				frontWheelX = 6;
				frontWheelY = 36-33;
				rearWheelX = 13;
				rearWheelY = 36+8;
			break;
			case 27:
				frontWheelX = 9;
				frontWheelY = 36-35;
				rearWheelX = 9;
				rearWheelY = 36+6;
			break;
			case 28:
				frontWheelX = 13;
				frontWheelY = 36-37;
				rearWheelX = 5;
				rearWheelY = 36+3;
			break;
			case 29:
				frontWheelX = 17;
				frontWheelY = 36-38;
				rearWheelX = 2;
				rearWheelY = 36+1;
			break;
			case 30:
				frontWheelX = 21;
				frontWheelY = 36-38;
				rearWheelX = 0;
				rearWheelY = 36-2;
			break;
			case 31:
				frontWheelX = 25;
				frontWheelY = 36-37;
				rearWheelX = -2;
				rearWheelY = 36-6;
			break;
			case 32:
				frontWheelX = 28;
				frontWheelY = 36-37;
				rearWheelX = -3;
				rearWheelY = 36-10;
			break;
			case 33:
				frontWheelX = 32;
				frontWheelY = 36-35;
				rearWheelX = -3;
				rearWheelY = 36-15;
			break;
			case 34:
				frontWheelX = 35;
				frontWheelY = 36-33;
				rearWheelX = -3;
				rearWheelY = 36-19;
			break;
			case 35:
				frontWheelX = 38;
				frontWheelY = 36-31;
				rearWheelX = -3;
				rearWheelY = 36-23;
			break;
		}
	}
	
	// the front wheel
	public int getFrontWheelCenterX()
	{
		// 11 is half of the 22-pixel wheel width.
		return frontWheelX+11;
	}
	public int getFrontWheelBottomY()
	{
		final int wheelAdjust[] =
		{ 
			27, 23, 23, 23, 23, 21, 20, 18, 
			10,  0,  0,  0,  0,  0,  0,  0,  
			 0,  0,  0,  0,  0,  0,  0,  0,
			 0,  0,  0,  0, 35, 32, 30, 28, 
			28, 28, 25, 25 
		};
		// The table is indexed by pose, not poseFrame. For pose 0 (frame 18), frontWheelY is 9, so
		// the result is 9+27+11 = 47 plus frontWheelOffset; a zero entry falls back to the full
		// wheel height of 22.
		if (wheelAdjust[pose] != 0) // pose-specific offset of the wheel bottom
			return frontWheelY+wheelAdjust[pose]+11+frontWheelOffset;
		return frontWheelY+22+frontWheelOffset;
	}
	public int getFrontWheelRightX()
	{
		return frontWheelX+22;
	}
	
	// the rear wheel
	public int getRearWheelCenterX()
	{
		return rearWheelX+11;
	}
	public int getRearWheelBottomY()
	{
		final int wheelAdjust[] =
		{ 
			27, 30, 30, 32, 30, 37, 40, 33, 
			34,  0,  0,  0,  0,  0,  0,  0,  
			 0,  0,  0,  0,  0,  0,  0,  0,
			 0,  0,  0,  0, 13, 17, 17, 19, 
			20, 21, 21, 24  
		};
		// For pose 9 (frame 9) the entry is 0, so the result is rearWheelY -1 plus 22 = 21 plus
		// rearWheelOffset.
		if (wheelAdjust[pose] != 0) // pose-specific offset of the wheel bottom
			return rearWheelY+wheelAdjust[pose]+11+rearWheelOffset;
		return rearWheelY+22+rearWheelOffset;
	}
	public int getRearWheelRightX()
	{
		return rearWheelX+22;
	}
	
	/*
	 * Player Interaction
	 */
	public void speedUp(boolean apply)
	{
		// With apply, speed rises by 6 only while below 125, so it can top out at 130 (124+6).
		// Without apply it grows by 1 with no cap.
		if (apply) {
			if (speed < 125)
				speed += 6;
		} else
			++speed;
	}
	public void slowDown(boolean apply)
	{
		if (apply) {
			// Mirrors speedUp: with apply, speed can fall as low as -55 (-49-6); without apply it
			// drops by 1 unbounded.
			if (speed > -50)
				speed -= 6;
		} else
			--speed;
	}
	/**
	 * Sound and timestamp happen only on the first crash; later calls return early until reset
	 * clears crashTime.
	 */
	public void crash(byte ticks)
	{
		// if we already crashed, do nothing
		if (isCrashed())
			return;
		// play sound 3
		GameAssets.getInstance().playSound(3);
		// store the crash time
		crashTime = System.currentTimeMillis();
	}
	public boolean isCrashed()
	{
		// crashTime of 0 means not crashed, which reset restores.
		if (crashTime != 0)
			return true;
		return false;
	}
	
	/*
	 * Memory
	 */
	public void dispose()
	{
		// After this the sprite fields are null, so draw must not be called again on this object.
		bodySprite.dispose();
		bodySprite = null;
		frontWheel.dispose();
		frontWheel = null;
		rearWheel.dispose();
		rearWheel = null;
	}
}

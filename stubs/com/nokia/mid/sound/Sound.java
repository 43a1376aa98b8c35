/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves.
 * The phone's speaker is a device the emulator does not have: nothing is heard.
 */
package com.nokia.mid.sound;

public class Sound
{
	public static final int FORMAT_TONE = 1;

	public Sound(byte[] data, int type)
	{
	}

	public void init(byte[] data, int type)
	{
	}

	public void play(int loop)
	{
	}

	public void stop()
	{
	}

	public void release()
	{
	}
}

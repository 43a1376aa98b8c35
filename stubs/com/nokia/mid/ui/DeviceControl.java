/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves.
 * The phone's lights are a device the emulator does not have: this does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void setLights(int num, int level)
	{
	}
}

/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves.
 * The game asks for it but calls none of its members.
 */
package com.nokia.mid.ui;

/**
 * Nokia's DirectGraphics declares drawing methods and constants; this stub declares none.
 */
public interface DirectGraphics
{
}

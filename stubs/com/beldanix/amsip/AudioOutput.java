/*
 * Stand-in for the amsip engine's audio playback, which cannot be had here: the flags that the
 * application sets, with no device behind them.
 */
package com.beldanix.amsip;

public class AudioOutput {
	public static boolean restart;
	public static boolean beready;
}

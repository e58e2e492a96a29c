/*
 * Stand-in for the amsip engine's audio capture, which cannot be had here: the flags that the
 * application sets, with no device behind them.
 */
package com.beldanix.amsip;

public class AudioInput {
	public static boolean restart;
	public static boolean stop;
	public static boolean muted;
	public static boolean beready;
}

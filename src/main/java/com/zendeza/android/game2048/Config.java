/*
 * Grid line count is fixed at 4; CARD_WIDTH is mutable and starts at 0.
 */
package com.zendeza.android.game2048;

public class Config {

	public final static int LINES = 4;

	public static int CARD_WIDTH = 0;
}

/*
 * Shared game constants: a fixed line count and a card width.
 */
package com.zendeza.android.gamebrain;

public class Config {
	// 条目数
	public final static int LINES = 5;
	public static int CARD_WIDTH = 0; // 卡片宽度
}

package com.zendeza.android.flappybird;

/**
 * 游戏全局常用的一些常量等
 */
public class Constants {
	//屏幕宽度
	public static float SCREEN_WIDTH;
	//屏幕高度
	public static float SCREEN_HEIGHT;
	
}

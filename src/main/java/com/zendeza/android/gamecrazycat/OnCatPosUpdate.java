/*
 * Callback through which the board reports the cat's pixel anchor point.
 */
package com.zendeza.android.gamecrazycat;

public interface OnCatPosUpdate {
	public void catPosUpdate(int x, int y);
}

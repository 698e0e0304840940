package com.zendeza.android.gamecrazycat;

/** One board cell (x = column, y = row) with its status: 0 free, 1 blocked, 9 the cat. */
public class Dot {
	int x, y;
	private int status;

	public Dot(int x, int y) {
		this.x = x;
		this.y = y;
		this.status = 0;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setXY(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}

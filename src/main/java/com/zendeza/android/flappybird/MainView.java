/*
 * Runs the game on a Handler loop every TICK_MS. step moves the bird and pipes and checks
 * collisions, then onDraw paints from the same fields. A tap puts the round into RUNNING with an
 * upward speed; after OVER it goes back to READY through reset. The constructor registers the view
 * as mainActivity.mainView and sizes everything from Constants, so those must be set before
 * inflation. Images come from mainActivity.bitmapResMap, with plain rectangles drawn for any that
 * are missing.
 */
package com.zendeza.android.flappybird;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The game, inflated from flappy_bird_main. A tap flaps; pipes scroll from the right; passing a
 * pipe scores; touching a pipe or the ground ends the round, and the next tap starts again.
 * Sizes are fractions of Constants.SCREEN_WIDTH/SCREEN_HEIGHT.
 */
public class MainView extends View {
	/**
	 * READY waits for the first tap, RUNNING moves the world, and OVER freezes it until the next
	 * tap.
	 */
	static final int READY = 0, RUNNING = 1, OVER = 2;
	static final int TICK_MS = 30;

	private MainActivity mainActivity;
	private Handler handler = new Handler();
	private Paint paint = new Paint();
	private boolean threadFlag = true;

	int state = READY;
	int score = 0;
	float birdX, birdY, birdVy;
	float birdW, birdH;
	float pipeW, gapH, groundY;
	/**
	 * Gravity, flap speed and scroll speed are per-tick amounts in pixels. On a screen 1000 high,
	 * gravity adds 1.2 to the falling speed each tick and a flap sets the speed to -16.
	 */
	float gravity, flapSpeed, scrollSpeed, pipeSpacing;
	final List<Pipe> pipes = new ArrayList<Pipe>();

	static class Pipe {
		float x;
		float gapTop; // y of the gap's top edge
		boolean passed;

		Pipe(float x, float gapTop) {
			this.x = x;
			this.gapTop = gapTop;
		}
	}

	private Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!threadFlag) {
				return;
			}
			step();
			invalidate();
			// The loop reposts itself even in READY and OVER, where step returns at once, until
			// setThreadFlag(false) removes it.
			handler.postDelayed(tick, TICK_MS);
		}
	};

	public MainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mainActivity = (MainActivity) context;
		mainActivity.mainView = this;
		paint.setAntiAlias(true);
		float w = Constants.SCREEN_WIDTH, h = Constants.SCREEN_HEIGHT;
		birdW = w * 0.1f;
		birdH = w * 0.07f;
		pipeW = w * 0.15f;
		gapH = h * 0.25f;
		groundY = h * 0.85f;
		gravity = h * 0.0012f;
		flapSpeed = -h * 0.016f;
		scrollSpeed = w * 0.01f;
		pipeSpacing = w * 0.6f;
		reset();
		handler.postDelayed(tick, TICK_MS);
	}

	public void setThreadFlag(boolean threadFlag) {
		this.threadFlag = threadFlag;
		if (!threadFlag) {
			handler.removeCallbacks(tick);
		}
	}

	private void reset() {
		state = READY;
		score = 0;
		birdX = Constants.SCREEN_WIDTH / 4;
		birdY = groundY / 2;
		birdVy = 0;
		pipes.clear();
	}

	private float randomGapTop() {
		// The gap's top falls between 15% of groundY and 85% of groundY minus gapH. For example,
		// groundY 850 and gapH 250 give a top from 127.5 to 472.5, so the gap never goes lower
		// than 722.5.
		return groundY * 0.15f + (float) Math.random() * (groundY * 0.7f - gapH);
	}

	/** One tick of the round. */
	void step() {
		if (state != RUNNING) {
			return;
		}
		birdVy += gravity;
		birdY += birdVy;
		// Hitting the top edge stops the bird there instead of ending the round.
		if (birdY < 0) {
			birdY = 0;
			birdVy = 0;
		}
		// A new pipe enters at the right edge once the newest pipe is more than pipeSpacing from
		// that edge, which keeps pipes roughly pipeSpacing apart.
		if (pipes.isEmpty() || pipes.get(pipes.size() - 1).x < Constants.SCREEN_WIDTH - pipeSpacing) {
			pipes.add(new Pipe(Constants.SCREEN_WIDTH, randomGapTop()));
		}
		// Walking backwards lets a pipe be removed by index without skipping the one after it.
		for (int i = pipes.size() - 1; i >= 0; i--) {
			Pipe p = pipes.get(i);
			p.x -= scrollSpeed;
			if (p.x + pipeW < 0) {
				pipes.remove(i);
				continue;
			}
			// A pipe scores when its right edge passes the bird's left edge, and passed stops it
			// from scoring twice.
			if (!p.passed && p.x + pipeW < birdX) {
				p.passed = true;
				score++;
				mainActivity.soundPlayer.playSound(2, 0);
			}
		}
		RectF bird = new RectF(birdX, birdY, birdX + birdW, birdY + birdH);
		for (Pipe p : pipes) {
			// Each pipe is two rectangles, one above the gap and one from below the gap down to
			// the ground; touching either ends the round.
			if (RectF.intersects(bird, new RectF(p.x, 0, p.x + pipeW, p.gapTop))
					|| RectF.intersects(bird, new RectF(p.x, p.gapTop + gapH, p.x + pipeW, groundY))) {
				gameOver();
				return;
			}
		}
		if (birdY + birdH >= groundY) {
			// The bird is placed on the ground so the final frame shows it resting there.
			birdY = groundY - birdH;
			gameOver();
		}
	}

	private void gameOver() {
		state = OVER;
		mainActivity.soundPlayer.playSound(3, 0);
		mainActivity.soundPlayer.playSound(4, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A tap after game over only resets the round, and the next tap starts play.
			if (state == OVER) {
				reset();
				mainActivity.soundPlayer.playSound(5, 0);
				invalidate();
				return true;
			}
			// Any other tap starts or continues the round. It replaces the vertical speed with
			// flapSpeed rather than adding to it.
			state = RUNNING;
			birdVy = flapSpeed;
			mainActivity.soundPlayer.playSound(1, 0);
		}
		return true;
	}

	private void drawBitmap(Canvas canvas, String name, float l, float t, float r, float b, int color) {
		Bitmap bmp = mainActivity.bitmapResMap.get(name);
		RectF dst = new RectF(l, t, r, b);
		// A missing or recycled bitmap is drawn as a filled rectangle in the given colour instead.
		if (bmp != null && !bmp.isRecycled()) {
			canvas.drawBitmap(bmp, null, dst, null);
		} else {
			paint.setColor(color);
			canvas.drawRect(dst, paint);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = Constants.SCREEN_WIDTH, h = Constants.SCREEN_HEIGHT;
		// Paint order gives the layers: background, pipes, ground over the pipes' lower ends,
		// bird, then score and prompts on top.
		drawBitmap(canvas, "background", 0, 0, w, groundY, 0xFF4EC0CA);
		for (Pipe p : pipes) {
			drawBitmap(canvas, "pipe", p.x, 0, p.x + pipeW, p.gapTop, 0xFF2E7D32);
			drawBitmap(canvas, "pipe", p.x, p.gapTop + gapH, p.x + pipeW, groundY, 0xFF2E7D32);
		}
		drawBitmap(canvas, "land", 0, groundY, w, h, 0xFFDED895);
		drawBitmap(canvas, "bird", birdX, birdY, birdX + birdW, birdY + birdH, 0xFFFFD600);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(w / 8);
		canvas.drawText(String.valueOf(score), w / 2, h / 8, paint);
		paint.setTextSize(w / 16);
		if (state == READY) {
			canvas.drawText("点击屏幕开始", w / 2, h / 3, paint);
		} else if (state == OVER) {
			canvas.drawText("游戏结束  得分 " + score, w / 2, h / 3, paint);
			canvas.drawText("点击屏幕重新开始", w / 2, h / 3 + w / 12, paint);
		}
	}
}

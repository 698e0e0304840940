package com.zendeza.android.game2048;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/** The LINES x LINES board: a swipe slides and merges the tiles, then one new tile appears. */
public class GameView extends LinearLayout {

	private Card[][] cardsMap = new Card[Config.LINES][Config.LINES];
	private List<Point> emptyPoints = new ArrayList<Point>();
	private Handler uiHandler = new Handler();

	public GameView(Context context) {
		super(context);
		initGameView();
	}

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGameView();
	}

	private void initGameView() {
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(0xffbbada0);
		setOnTouchListener(new View.OnTouchListener() {
			private float startX, startY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startX = event.getX();
					startY = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					float offsetX = event.getX() - startX;
					float offsetY = event.getY() - startY;
					if (Math.abs(offsetX) > Math.abs(offsetY)) {
						if (offsetX < -5) {
							swipe(-1, 0);
						} else if (offsetX > 5) {
							swipe(1, 0);
						}
					} else {
						if (offsetY < -5) {
							swipe(0, -1);
						} else if (offsetY > 5) {
							swipe(0, 1);
						}
					}
					break;
				}
				return true;
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The board is built once; later size changes (e.g. the cards themselves) keep it.
		if (cardsMap[0][0] != null || Math.min(w, h) <= 10) {
			return;
		}
		Config.CARD_WIDTH = (Math.min(w, h) - 10) / Config.LINES;
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				addCards(Config.CARD_WIDTH, Config.CARD_WIDTH);
				startGame();
			}
		});
	}

	private void addCards(int cardWidth, int cardHeight) {
		for (int y = 0; y < Config.LINES; y++) {
			LinearLayout line = new LinearLayout(getContext());
			addView(line, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, cardHeight));
			for (int x = 0; x < Config.LINES; x++) {
				Card c = new Card(getContext());
				line.addView(c, cardWidth, cardHeight);
				cardsMap[x][y] = c;
			}
		}
	}

	public void startGame() {
		MainActivity.getMainActivity().clearScore();
		for (int y = 0; y < Config.LINES; y++) {
			for (int x = 0; x < Config.LINES; x++) {
				cardsMap[x][y].setNum(0);
			}
		}
		addRandomNum();
		addRandomNum();
	}

	/** One new tile, 2 nine times in ten, else 4, in a random empty cell. */
	private void addRandomNum() {
		emptyPoints.clear();
		for (int y = 0; y < Config.LINES; y++) {
			for (int x = 0; x < Config.LINES; x++) {
				if (cardsMap[x][y].getNum() <= 0) {
					emptyPoints.add(new Point(x, y));
				}
			}
		}
		if (emptyPoints.size() > 0) {
			Point p = emptyPoints.remove((int) (Math.random() * emptyPoints.size()));
			cardsMap[p.x][p.y].setNum(Math.random() > 0.1 ? 2 : 4);
		}
	}

	/** Slides every line toward (dx, dy): -1/1 on one axis. */
	private void swipe(int dx, int dy) {
		boolean changed = false;
		Card[] line = new Card[Config.LINES];
		for (int i = 0; i < Config.LINES; i++) {
			for (int k = 0; k < Config.LINES; k++) {
				// line[0] is the cell at the edge the tiles move toward.
				int pos = (dx > 0 || dy > 0) ? Config.LINES - 1 - k : k;
				line[k] = dx != 0 ? cardsMap[pos][i] : cardsMap[i][pos];
			}
			changed |= slideLine(line);
		}
		if (changed) {
			addRandomNum();
			checkComplete();
		}
	}

	/**
	 * Moves tiles toward line[0]; two equal tiles merge once: a merged tile is passed over and
	 * takes no second merge in the same move.
	 */
	private boolean slideLine(Card[] line) {
		boolean changed = false;
		for (int i = 0; i < line.length; i++) {
			for (int j = i + 1; j < line.length; j++) {
				if (line[j].getNum() > 0) {
					if (line[i].getNum() <= 0) {
						line[i].setNum(line[j].getNum());
						line[j].setNum(0);
						i--;
						changed = true;
					} else if (line[i].equals(line[j])) {
						line[i].setNum(line[i].getNum() * 2);
						line[j].setNum(0);
						MainActivity.getMainActivity().addScore(line[i].getNum());
						changed = true;
					}
					break;
				}
			}
		}
		return changed;
	}

	/** Game over when no cell is empty and no two neighbours are equal. */
	private void checkComplete() {
		for (int y = 0; y < Config.LINES; y++) {
			for (int x = 0; x < Config.LINES; x++) {
				if (cardsMap[x][y].getNum() == 0
						|| (x < Config.LINES - 1 && cardsMap[x][y].equals(cardsMap[x + 1][y]))
						|| (y < Config.LINES - 1 && cardsMap[x][y].equals(cardsMap[x][y + 1]))) {
					return;
				}
			}
		}
		new AlertDialog.Builder(getContext())
				.setTitle("游戏结束")
				.setMessage("本局得分：" + MainActivity.getMainActivity().getScore())
				.setPositiveButton("重新开始", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startGame();
					}
				}).show();
	}
}

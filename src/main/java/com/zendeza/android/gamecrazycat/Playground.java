/*
 * Draws a 10x10 board of dots and runs the game. Odd rows are shifted half a cell right, so
 * neighbour lookup depends on row parity. Status 0 marks a free dot, 1 a block and 9 the cat. A
 * touch within two rows and columns of the cat blocks a free dot, then move() picks the cat's
 * step. The breadth-first searches findEdge and findParent share the frontier, nextFrontier and
 * visited fields, and checkAvailable chains them to fill canOut, dotNext and totalSteps, which
 * move() reads next. The cat reaching an edge calls lose(), no free path out calls win(), and both
 * dialogs restart through initGame.
 */
package com.zendeza.android.gamecrazycat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class Playground extends View implements View.OnTouchListener {
	private Paint paint = new Paint();
	private Context mContext;
	private Dot[][] matrix;
	private Dot cat;
	private static final int ROW = 10, COL = 10;
	/**
	 * The layout sizes are recomputed from stored screen size in initPlayground. With the 480x800
	 * defaults, WIDTH is 40, WIDTH_OFFSET 26 and HEIGHT_OFFSET 266.
	 */
	private static int WIDTH = 40;
	private static final int BLOCKS = 15;
	private static int HEIGHT_OFFSET = 240;
	private static int WIDTH_OFFSET = 30;

	private boolean bGameOver;

	/**
	 * Set by checkAvailable: dotEdge is the free edge dot found, and dotNext is the first step
	 * toward it from the cat.
	 */
	private Dot dotEdge, dotNext;
	private boolean canOut;
	/**
	 * Number of parent hops counted back from the dot beside the edge to the cat, compared in
	 * move() with straight-line distances.
	 */
	private int totalSteps;
	private int finishStep;
	/**
	 * Reused by both searches: one list holds the current level, the other collects the next, and
	 * they swap after each level.
	 */
	private ArrayList<Dot> frontier = new ArrayList<Dot>();
	private ArrayList<Dot> nextFrontier = new ArrayList<Dot>();
	private HashMap<Dot, Integer> visited = new HashMap<Dot, Integer>();

	private OnCatPosUpdate listener;

	public Playground(Context context) {
		super(context);
		mContext = context;
		initPlayground();
	}

	public Playground(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initPlayground();
	}

	public void setOnCatPosUpdateListener(OnCatPosUpdate l) {
		if (l != null) {
			listener = l;
		}
	}

	// 初始化棋盘
	public void initPlayground() {
		SharedPreferences settings = mContext.getSharedPreferences(
				"TaskManager", Context.MODE_PRIVATE);
		int widthPixels = settings.getInt("widthPixels", 480);
		int heightPixels = settings.getInt("heightPixels", 800);
		WIDTH = widthPixels / 12;
		WIDTH_OFFSET = WIDTH * 2 / 3;
		HEIGHT_OFFSET = heightPixels / 3;

		matrix = new Dot[ROW][COL];
		for (int i = 0; i < ROW; i++) {
			for (int j = 0; j < COL; j++) {
				matrix[i][j] = new Dot(j, i);
			}
		}
		setOnTouchListener(this);
		initGame();
	}

	// 获得该点，超出棋盘范围则返回null
	private Dot getDot(int x, int y) {
		return x < 0 || y < 0 || x > COL - 1 || y > ROW - 1 ? null
				: matrix[y][x];
	}

	// 该点是否在棋盘边缘
	private boolean isAtEdge(Dot d) {
		// A zero product means x or y is 0, so together with the last-column and last-row checks
		// this covers all four borders.
		return d.getX() * d.getY() == 0 || d.getX() + 1 == COL
				|| d.getY() + 1 == ROW;
	}

	// 获得该点某个方向的邻居点
	private Dot getNeighbour(Dot one, int dir) {
		Dot ret = null;
		// Directions 1 to 6 are left, upper-left, upper-right, right, lower-right and lower-left.
		// Even rows reach x-1 and x above and below, odd rows x and x+1. Off-board gives null.
		switch (dir) {
		case 1:
			ret = getDot(one.getX() - 1, one.getY());
			break;
		case 2:
			ret = one.getY() % 2 == 0 ? getDot(one.getX() - 1, one.getY() - 1)
					: getDot(one.getX(), one.getY() - 1);
			break;
		case 3:
			ret = one.getY() % 2 == 0 ? getDot(one.getX(), one.getY() - 1)
					: getDot(one.getX() + 1, one.getY() - 1);
			break;
		case 4:
			ret = getDot(one.getX() + 1, one.getY());
			break;
		case 5:
			ret = one.getY() % 2 == 0 ? getDot(one.getX(), one.getY() + 1)
					: getDot(one.getX() + 1, one.getY() + 1);
			break;
		case 6:
			ret = one.getY() % 2 == 0 ? getDot(one.getX() - 1, one.getY() + 1)
					: getDot(one.getX(), one.getY() + 1);
			break;
		}
		return ret;
	}

	// 寻找到最近的边缘边距离，负数的话表示无法到达
	private int getDistance(Dot one, int dir) {
		// Returns 1 if two or more free neighbours lie on the edge. Otherwise it walks straight in
		// dir: a block returns minus the steps taken (0 if hit at once), an edge returns steps
		// plus one. From x=2 going left, x=1 counts one step and x=0 is the edge, giving 2.
		if (isAtEdge(one)) {
			return 1;
		}
		int distance = 0, stuck = 0;
		Dot ori = one;

		for (int i = 1; i < 7; i++) {
			Dot next = getNeighbour(ori, i);
			if (next.getStatus() != 1 && isAtEdge(next)) {
				stuck++;
				if (stuck == 2) {
					return 1;
				}
			}
		}
		while (true) {
			ori = getNeighbour(ori, dir);
			if (ori.getStatus() == 1) {
				return distance * -1;
			} else if (isAtEdge(ori)) {
				return distance + 1;
			}
			distance++;
		}
	}

	// 猫移动到某点并更新位置
	private void MoveTo(Dot one) {
		// The new dot is marked first, then the old matrix dot is cleared, because cat is a
		// separate Dot and not a matrix entry.
		one.setStatus(9);
		getDot(cat.getX(), cat.getY()).setStatus(0);
		cat.setXY(one.getX(), one.getY());
		if (listener != null) {
			listener.catPosUpdate(getCatPosX(), getCatPosY());
		}
		if (isAtEdge(cat)) {
			lose();
		}
	}

	// 是否能跳出
	public boolean checkAvailable() {
		// Resets the outputs, then walks back from the dot next to the edge, calling findParent
		// repeatedly until it reaches the cat. If the cat itself borders the edge, dotNext stays
		// dotEdge and totalSteps stays 0.
		canOut = false;
		totalSteps = 0;
		dotNext = null;
		dotEdge = null;
		Dot dot = findEdge();
		dotNext = dotEdge;
		if (canOut) {
			while (dot != null && !dot.equals(cat)) {
				Dot dotParent = findParent(dot);
				dotNext = dot;
				dot = dotParent;
				totalSteps++;
			}
		}
		return canOut;
	}

	// 通过迭代方式找出猫可到达的最近边缘位置，返回与该边缘位置相邻的点
	public Dot findEdge() {
		visited.clear();
		frontier.clear();
		nextFrontier.clear();

		// Level-by-level search from the cat over free dots. The same dot can be queued twice; the
		// visited check skips the repeat. The search stops at the first free edge dot seen and
		// returns the dot it was reached from.
		frontier.add(cat);
		while (frontier.size() != 0) {
			for (Dot dot : frontier) {
				if (!visited.containsKey(dot)) {
					for (int i = 1; i < 7; i++) {
						Dot n = getNeighbour(dot, i);
						if (n != null && n.getStatus() == 0
								&& !visited.containsKey(n)) {
							if (isAtEdge(n)) {
								dotEdge = n;
								canOut = true;
								return dot;
							} else {
								nextFrontier.add(n);
							}
						}
					}
					visited.put(dot, 0);
				}
			}
			frontier.clear();
			ArrayList<Dot> tmp = frontier;
			frontier = nextFrontier;
			nextFrontier = tmp;
		}
		return null;
	}

	// 通过迭代方式找出猫到指定点的可达前驱
	public Dot findParent(Dot targetDot) {
		visited.clear();
		frontier.clear();
		nextFrontier.clear();

		// Same search as findEdge, but stops when targetDot appears and returns the dot that
		// discovered it. This is its predecessor on a shortest path.
		frontier.add(cat);
		while (frontier.size() != 0) {
			for (Dot dot : frontier) {
				if (!visited.containsKey(dot)) {
					for (int i = 1; i < 7; i++) {
						Dot n = getNeighbour(dot, i);
						if (n != null && n.getStatus() == 0
								&& !visited.containsKey(n)) {
							if (targetDot.equals(n)) {
								return dot;
							} else {
								nextFrontier.add(n);
							}
						}
					}
					visited.put(dot, 0);
				}
			}
			frontier.clear();
			ArrayList<Dot> tmp = frontier;
			frontier = nextFrontier;
			nextFrontier = tmp;
		}
		return null;
	}

	// 猫移动【核心算法】
	private void move() {
		if (isAtEdge(cat)) {
			lose();
			return;
		}

		// available holds the free neighbours; positive holds those whose straight run in their
		// own direction reaches an edge before a block.
		Vector<Dot> avaliable = new Vector<Dot>(), positive = new Vector<Dot>();
		HashMap<Dot, Integer> directions = new HashMap<Dot, Integer>();
		for (int i = 1; i < 7; i++) {
			Dot n = getNeighbour(cat, i);
			if (n.getStatus() == 0) {
				avaliable.add(n);
				directions.put(n, i);
				if (getDistance(n, i) > 0) {
					positive.add(n);
				}
			}
		}
		// No free path to any edge means the cat is trapped.
		if (!checkAvailable()) {
			win();
			return;
		}
		if (avaliable.size() == 0) {
			return;
		} else if (avaliable.size() == 1) {
			MoveTo(avaliable.get(0));
			return;
		}
		Dot best = null;
		// Takes the neighbour with the shortest straight run, unless the search path is shorter.
		// For example, a run of 3 against totalSteps 1 switches to dotNext.
		if (positive.size() != 0) {
			int min = 999;
			for (int i = 0; i < positive.size(); i++) {
				int dist = getDistance(positive.get(i),
						directions.get(positive.get(i)).intValue());
				if (dist < min) {
					min = dist;
					best = positive.get(i);
				}
			}
			if (min > totalSteps && dotNext != null) {
				best = dotNext;
			}
			MoveTo(best);
		} else {
			MoveTo(dotNext);
		}
	}

	// 游戏失败处理
	private void lose() {
		bGameOver = true;
		AlertDialog.Builder dgAlert = new AlertDialog.Builder(getContext())
				.setTitle("Game Over")
				.setMessage(
						"变态猫成功逃出您部署的天罗地网，"
								+ "势必继续危害人间，再来抓捕一次吧！")
				.setPositiveButton("重新抓捕",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								initGame();
							}
						});
		dgAlert.show();
	}

	// 计算成功百分比
	private int success_percent() {
		// Three steps or fewer score 99. Ten steps give 110-30=80, and 37 or more give 0 after the
		// clamp.
		int percent = finishStep <= 3 ? 99 : 110 - finishStep * 3;
		return percent < 0 ? 0 : percent;
	}

	// 游戏胜利处理
	private void win() {
		bGameOver = true;

		AlertDialog.Builder dgAlert = new AlertDialog.Builder(getContext())
				.setTitle("逮捕成功")
				.setMessage(
						"恭喜，您仅用" + finishStep + "步成功困住变态猫，"
								+ "超越了" + success_percent() + "%的玩伴！")
				.setPositiveButton("再来一次",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								initGame();
							}
						});
		dgAlert.show();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		for (int i = 0; i < ROW; i++) {
			// Odd rows shift right by half a cell. With defaults, dot (0,0) occupies x 26..66, y
			// 266..306, and dot (0,1) x 46..86.
			int offset = 0;
			if (i % 2 != 0) {
				offset = WIDTH / 2;
			}
			for (int j = 0; j < COL; j++) {
				Dot one = getDot(j, i);
				switch (one.getStatus()) {
				case 0:
					paint.setColor(0xFFB5B5B5);
					break;
				case 1:
					paint.setColor(0xFFFF845E);
					break;
				case 9:
					paint.setColor(0xFF98A8E6);
					break;
				}
				canvas.drawOval(
						new RectF(one.getX() * WIDTH + offset + WIDTH_OFFSET,
								one.getY() * WIDTH + HEIGHT_OFFSET,
								(one.getX() + 1) * WIDTH + offset + WIDTH_OFFSET,
								(one.getY() + 1) * WIDTH + HEIGHT_OFFSET),
						paint);
			}
		}
	}

	// 重新开始游戏，随机生成15个石块
	public void initGame() {
		bGameOver = false;
		finishStep = 0;
		// Clearing every dot also removes the old cat mark before the cat restarts at (4,4).
		for (int i = 0; i < ROW; i++) {
			for (int j = 0; j < COL; j++) {
				matrix[i][j].setStatus(0);
			}
		}
		cat = new Dot(4, 4);
		getDot(4, 4).setStatus(9);
		if (listener != null) {
			listener.catPosUpdate(getCatPosX(), getCatPosY());
		}

		// 随机生成15个障碍物
		for (int i = 0; i < BLOCKS;) {
			int x = (int) (Math.random() * 1000 % COL), y = (int) (Math
					.random() * 1000 % ROW);
			if (getDot(x, y).getStatus() == 0) {
				getDot(x, y).setStatus(1);
				i++;
			}
		}
		invalidate();
	}

	public int getCatPosX() {
		int catX = cat.getX(), catY = cat.getY();
		// Horizontal center of the cat's dot, including the half-cell shift of odd rows. With
		// defaults, cat (4,4) gives 160+26+20=206.
		return catY % 2 == 0 ? catX * WIDTH + WIDTH_OFFSET + WIDTH / 2
				: (catX + 1) * WIDTH + WIDTH_OFFSET;
	}

	public int getCatPosY() {
		int catY = cat.getY();
		// A third of a cell above the dot's bottom. With defaults, row 4 gives 200+266-13=453.
		return (catY + 1) * WIDTH + HEIGHT_OFFSET - WIDTH / 3;
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_UP) {
			// Reverses the drawing layout. Touch coordinates are floats, so floor sends touches
			// above or left of the board to -1 and the range check drops them. For example, y=300
			// gives 0.85, which is row 0.
			int y = (int) Math.floor((e.getY() - HEIGHT_OFFSET) / WIDTH);
			int x;
			if (y % 2 == 0) {
				x = (int) Math.floor((e.getX() - WIDTH_OFFSET) / WIDTH);
			} else {
				x = (int) Math.floor((e.getX() - WIDTH / 2 - WIDTH_OFFSET) / WIDTH);
			}
			if (y < 0 || y + 1 > ROW || x < 0 || x + 1 > COL) {
				// 点击位置在棋盘外，忽略
			} else if (Math.abs(x - cat.x) > 2 || Math.abs(y - cat.y) > 2) {
				Toast.makeText(mContext, "只能在两步距离之内围堵疯狂猫！",
						Toast.LENGTH_SHORT).show();
			} else if (getDot(x, y).getStatus() == 0) {
				// The block and the cat's move still happen after the game ends, but the step
				// count no longer grows.
				if (!bGameOver) {
					finishStep++;
				}
				getDot(x, y).setStatus(1);
				move();
			}
			invalidate();
		}
		return true;
	}

}

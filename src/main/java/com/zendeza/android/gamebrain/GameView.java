/*
 * Runs a number memory game in two modes on a square grid of Card views. After the first size
 * change the grid is built and a memory round starts. Each round, startGame resets the cards and
 * addRandomNum places numbered cards on random cells; when the CircleProgressView countdown ends,
 * onProgressFinished posts runnable to move the game on. In memory mode (0) the numbers are then
 * hidden, and clickCheck accepts cards only in non-decreasing order, with winRunnable raising the
 * card count. In reaction mode (1) the numbers stay visible, each countdown ends one of ten timed
 * rounds, and a dialog shows the results.
 */
package com.zendeza.android.gamebrain;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Registers itself as the countdown's finish listener, so every round transition in both modes
 * starts from onProgressFinished.
 */
public class GameView extends LinearLayout implements CircleProgressView.FinishListener {

    /**
     * 地图
     */
    private Card[][] cardsMap = new Card[Config.LINES][Config.LINES];

    /**
     * 空白card
     */
    private List<Point> emptyPoints = new ArrayList<Point>();
    /**
     * Cells used by the previous reaction round; addRandomNum keeps them out of the next round so
     * the numbers appear on new cells.
     */
    private List<Point> lastPoints = new ArrayList<Point>();
    /**
     * Cells picked in the current reaction round, copied into lastPoints once placement ends.
     */
    private List<Point> temPoints = new ArrayList<Point>();

    /**
     * Formats seconds with at most three decimals, so 1500 ms divided by 1000 prints as 1.5.
     */
    private DecimalFormat df;

    public GameView(Context context) {
        super(context);

        initGameView();
    }

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initGameView();
    }

    private void initGameView() {
        df = new DecimalFormat("#.###");
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(0xffBBADA0);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Fits Config.LINES cards across the shorter side minus a 10-pixel margin, using integer
        // division; for example a width of 1080 with five lines gives (1080 - 10) / 5 = 214.
        Config.CARD_WIDTH = (Math.min(w, h) - 10) / Config.LINES;
        // Deferred to a later message so the cards are added and the first round starts after the
        // layout pass that triggered this callback.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                addCards(Config.CARD_WIDTH, Config.CARD_WIDTH);
                initMemSize();
                startGame(0);
            }
        });
    }

    Handler uiHandler = new Handler();

    private void addCards(int cardWidth, int cardHeight) {

        Card c;
        LinearLayout line;
        LinearLayout.LayoutParams lineLp;

        for (int y = 0; y < Config.LINES; y++) {
            line = new LinearLayout(getContext());
            lineLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, cardHeight);
            addView(line, lineLp);
            for (int x = 0; x < Config.LINES; x++) {
                c = new Card(getContext());
                line.addView(c, cardWidth, cardHeight);
                // Stored as [column][row], the index order every loop in this class uses.
                cardsMap[x][y] = c;
            }
        }
    }

    /**
     * MemSize is how many numbered cards a round places and the player must clear; curSize counts
     * the correct clicks so far.
     */
    private int MemSize, curSize;

    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // In memory mode the countdown end hides every number and only then lets the player
            // click, which is what makes it a memory test.
            if (play_mode == 0) {
                for (int y = 0; y < Config.LINES; y++) {
                    for (int x = 0; x < Config.LINES; x++) {
                        cardsMap[x][y].setNum(0);
                        cardsMap[x][y].setClickable(true);
                    }
                }
            } else {
                // In reaction mode each countdown end closes one round, whether or not the player
                // finished it.
                reactionIndex++;
                // The index starts at 1, so this branch runs after the tenth countdown.
                if (reactionIndex > 10) {
                    GameBrainActivity.getMainActivity().setBestScore(reactionWin, totalMillis);
                    if (reactionWin > 0) {
                        // The average divides total time by cleared rounds: 3 wins totalling 4500
                        // ms give 4500 / (3 * 1000) = 1.5 seconds. The dialog is shown only when
                        // reactionWin is positive, so that division never sees zero.
                        new AlertDialog.Builder(getContext())
                                .setTitle("游戏结束")
                                .setMessage("您成功完成" + reactionWin + "关！\n"
                                        + "每关平均完成时间：" + df.format(totalMillis * 1.0 / (reactionWin * 1000)) + "秒"
                                        + (GameBrainActivity.getMainActivity().isNewRecord() ? "(新纪录)" : "")
                                        + "\n" + "最快完成时间：" + df.format(bestMillis * 1.0 / 1000) + "秒\n"
                                        + "最慢完成时间：" + df.format(worstMillis * 1.0 / 1000) + "秒\n"
                                        + (GameBrainActivity.getMainActivity().isNewRecord() ? "哇，好棒，新纪录诞生，恭喜您再次超越了自己！" : "您尚未刷新记录，继续加油哦！"))
                                .setPositiveButton("再来一次", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Counters are reset before the restart so the round index
                                        // reads 1 again and startGame shows the best score.
                                        initReactionIndex();
                                        startGame(1);
                                    }
                                })
                                .show();
                    } else {
                        new AlertDialog.Builder(getContext())
                                .setTitle("游戏结束")
                                .setMessage("革命尚未成功，同志仍需努力！！！")
                                .setPositiveButton("再来一次", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        initReactionIndex();
                                        startGame(1);
                                    }
                                })
                                .show();
                    }
                } else {
                    // The same lock guards the reaction-mode click check, so the counter updates
                    // in a click and the setup of the next round are not interleaved.
                    synchronized (SynchronizedObject) {
                        startGame(1);
                    }
                }
            }
        }
    };

    private Runnable winRunnable = new Runnable() {
        @Override
        public void run() {
            winGame();
        }
    };

    private long startMillis = 0;
    private long totalMillis = 0;
    private long bestMillis = 0;
    private long worstMillis = 0;

    /**
     * reactionIndex is the current reaction round, reactionWin counts the rounds fully cleared,
     * and lastClick is the last accepted number, which each new round sets back to 1.
     */
    private int reactionIndex = 1, reactionWin = 0, play_mode = 0, lastClick = 1;
    private boolean isWin = false;
    private Object SynchronizedObject = new Object();

    /**
     * bestMillis starts at 10000 so a round faster than ten seconds replaces it, while worstMillis
     * starts at 0 so the first cleared round replaces it.
     */
    public void initReactionIndex() {
        reactionWin = 0;
        reactionIndex = 1;
        totalMillis = 0;
        bestMillis = 10000;
        worstMillis = 0;
    }

    public void startGame(int mode) {
        this.play_mode = mode;
        // A pending level-up from the last win must not run into the new game.
        handler.removeCallbacks(winRunnable);
        curSize = 0;
        // Starting at 1 means a blank card, whose memNum is 0, always fails the order test.
        lastClick = 1;
        GameBrainActivity aty = GameBrainActivity.getMainActivity();
        if (play_mode == 0) {
            // The level shown is MemSize - 2, so the opening round with 3 cards is level 1.
            aty.setTvScore(MemSize - 2);
            aty.showBestScore(aty.getBestScore());
        } else {
            aty.setTvScore(reactionIndex);
            if (reactionIndex == 1) {
                aty.showBestScore();
            }
            // Reaction rounds use six cards; this is set before addRandomNum reads MemSize.
            MemSize = 6;
        }
        isWin = false;
        for (int y = 0; y < Config.LINES; y++) {
            for (int x = 0; x < Config.LINES; x++) {
                cardsMap[x][y].setNum(0);
                cardsMap[x][y].setMemNum(0);
                final int px = x, py = y;
                cardsMap[px][py].setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickCheck(px, py);
                    }
                });
                // Must follow setOnClickListener, which makes a view clickable; cards stay
                // disabled until the countdown ends or addRandomNum enables them.
                cardsMap[px][py].setClickable(false);
            }
        }
        addRandomNum();
        try {
            // Memory rounds get a countdown value of MemSize - 1 (2 for three cards), and reaction
            // rounds a fixed 6.
            aty.getCircleProgressView().setElapseTime(play_mode == 0 ? MemSize - 1 : 6);
            aty.getCircleProgressView().setOnFinishListener(this);
        } catch (Exception e) {
        }
        if (play_mode == 1) {
            // Timing starts only after the cards are placed, so setup time is not counted.
            startMillis = System.currentTimeMillis();
        }
    }

    public void initMemSize() {
        MemSize = 3;
    }

    /**
     * 随机生成
     */
    private void addRandomNum() {

        emptyPoints.clear();
        temPoints.clear();

        for (int y = 0; y < Config.LINES; y++) {
            for (int x = 0; x < Config.LINES; x++) {
                // startGame has just cleared every card, so at this point every cell counts as
                // empty.
                if (cardsMap[x][y].getNum() <= 0) {
                    emptyPoints.add(new Point(x, y));
                }
            }
        }

        if (play_mode == 1) {
            for (Point p : lastPoints) {
                // Point compares by coordinates, so this removes the previous round's cells even
                // though these are different objects.
                emptyPoints.remove(p);
            }
        }

        Point p;
        for (int i = 0; i < MemSize; i++) {
            if (emptyPoints.size() > 0) {
                // Removing the chosen cell stops it from being picked twice; if fewer empty cells
                // remain than MemSize, fewer cards are placed.
                p = emptyPoints.remove((int) (Math.random() * emptyPoints.size()));
                if (play_mode == 1) temPoints.add(p);
                // Values may repeat; the >= test in clickCheck accepts equal values in either
                // order.
                int number = (new Random().nextInt(play_mode == 1 ? 50 : 20) + 1);
                cardsMap[p.x][p.y].setNum(number);
                cardsMap[p.x][p.y].setMemNum(number);
                // Reaction cards can be clicked at once, while memory cards wait for the countdown
                // to hide them.
                if (play_mode == 1) cardsMap[p.x][p.y].setClickable(true);
                GameBrainActivity.getMainActivity().getAnimLayer().createScaleTo1(cardsMap[p.x][p.y]);
            }
        }

        // Rotates this round's cells into lastPoints so the next reaction round avoids them.
        if (play_mode == 1) {
            for (Point point : lastPoints) {
                emptyPoints.add(point);
            }
            lastPoints.clear();
            for (Point point : temPoints) {
                lastPoints.add(point);
            }
        }
    }

    private void clickCheck(int x, int y) {
        if (play_mode == 0) {
            if (!isWin) {
                // Each click reveals the stored number and disables that card so it cannot be
                // counted twice.
                cardsMap[x][y].setNum(cardsMap[x][y].getMemNum());
                cardsMap[x][y].setClickable(false);
                // Order is non-decreasing: with 3, 7, 7 and 12 shown, clicking 3, 7, 7, 12 wins,
                // but clicking 7 and then 3 fails because 3 < 7.
                if (cardsMap[x][y].getMemNum() >= lastClick) {
                    lastClick = cardsMap[x][y].getMemNum();
                    curSize++;
                    if (curSize == MemSize) {
                        isWin = true;
                        // isWin blocks further clicks during the one-second pause before the next
                        // level.
                        handler.postDelayed(winRunnable, 1000);
                    }
                } else {
                    new AlertDialog.Builder(getContext())
                            .setTitle("游戏结束")
                            .setMessage("您最终抵达：第" + GameBrainActivity.getMainActivity().getScore() + "关" + (GameBrainActivity.getMainActivity().isNewRecord() ? "(新纪录)\n哇，好棒，新纪录诞生，恭喜您再次超越了自己！" : "\n您尚未刷新记录，继续加油哦！"))
                            .setPositiveButton("再来一次", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A loss drops the game back to three cards, so the level
                                    // shown becomes 1.
                                    initMemSize();
                                    startGame(0);
                                }
                            })
                            .show();
                }
            }
        } else {
            synchronized (SynchronizedObject) {
                // Cards already answered or locked after a mistake are ignored.
                if (cardsMap[x][y].isClickable()) {
                    if (cardsMap[x][y].getMemNum() >= lastClick) {
                        curSize++;
                        // The round time counts only when all six cards are cleared in order.
                        if (curSize == MemSize) {
                            reactionWin++;
                            long tempMillis = System.currentTimeMillis() - startMillis;
                            totalMillis += tempMillis;
                            bestMillis = (tempMillis < bestMillis) ? tempMillis : bestMillis;
                            worstMillis = (tempMillis > worstMillis) ? tempMillis : worstMillis;
                        }
                        // lastClick is updated only after the order check has passed, so the next
                        // card is compared with this one.
                        lastClick = cardsMap[x][y].getMemNum();
                        cardsMap[x][y].setNumCorrect();
                        cardsMap[x][y].setClickable(false);
                    } else {
                        // One wrong card locks the whole grid, so the round is not counted; play
                        // resumes when the countdown starts the next round.
                        cardsMap[x][y].setNumWrong();
                        for (int yy = 0; yy < Config.LINES; yy++) {
                            for (int xx = 0; xx < Config.LINES; xx++) {
                                cardsMap[xx][yy].setClickable(false);
                            }
                        }
                    }
                }
            }
        }
    }

    private void winGame() {
        // At 25 cards the level stops rising, and the dialog restarts a round with the same count.
        if (MemSize == 25) {
            new AlertDialog.Builder(getContext())
                    .setTitle("挑战成功")
                    .setMessage("太不可思议了，恭喜您拥有世界最强大脑！！！")
                    .setPositiveButton("继续挑战", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startGame(0);
                        }
                    })
                    .show();
        } else {
            MemSize++;
            startGame(0);
        }
    }

    @Override
    public void onProgressFinished() {
        // Runs the transition as a separate message on the handler rather than inside the listener
        // call.
        handler.post(runnable);
    }

}

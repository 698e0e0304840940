/*
 * A grid tile that stacks a faint translucent backdrop View and a centered TextView in a
 * FrameLayout, both inset by a 10-pixel top and left margin. setNum stores the number and shows it
 * on a background picked at random from the color table, or blanks the tile. setNumCorrect and
 * setNumWrong show a mark over the tile without touching num. mem_num is a separate value that
 * this class only stores and returns.
 */
package com.zendeza.android.gamebrain;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Random;

public class Card extends FrameLayout{

	// 卡片背景颜色(共11种,随机选取)
	static int[] color = {0xffeee4da, 0xffede0c8, 0xfff2b179, 0xfff59563, 0xfff67c5f, 0xfff65e3b, 0xffedcf72, 0xffedcc61, 0xffedc850, 0xffedc53f, 0xffedc22e};
	private int num = 0; // 数字
	private int mem_num = 0;//需记住数字
	private TextView label; 
	private View background;
	
	public Card(Context context) {
		super(context);
		background = new View(getContext());
		FrameLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.setMargins(10,10,  0, 0);
		background.setBackgroundColor(0x33ffffff);
		addView(background, lp);  // 背景添加到FrameLayout上
		
		label = new TextView(getContext());
		label.setTextSize(28);
		label.setTextColor(0xFF444444);
		label.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams lp2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp2.setMargins(10, 10, 0, 0);
		addView(label, lp2); // label添加到FrameLayout上
		
		// Starting at 0 makes every new card blank, with a transparent label background.
		setNum(0); //默认为数字0
	}
	
	public int getNum() {
		return num;
	}
	public int getMemNum() {
		return mem_num;
	}
	public void setMemNum(int num) {
		this.mem_num = num;
	}
	
	public void setNum(int num) {
		this.num = num;
		// Zero and negative values both give an empty tile, but the value is still kept in num.
		if(num<=0){
			label.setText("");
			label.setBackgroundColor(0x00000000);
		}
		else {
			label.setText(num+"");
			// A new Random is made on each call, and the index runs from 0 to 10, so repeated
			// calls can give the same or different colors.
			label.setBackgroundColor(color[new Random().nextInt(color.length)]);
		}
	}
	/**
	 * num is left as it was, so getNum and equals still see the number that the mark hides.
	 */
	public void setNumCorrect() {
		label.setText("√");
		label.setBackgroundColor(color[new Random().nextInt(color.length)]);
	}
	public void setNumWrong() {
		label.setText("X");
		label.setBackgroundColor(color[new Random().nextInt(color.length)]);
	}

	/**
	 * This overloads equals with a Card parameter rather than overriding equals(Object), so it
	 * only runs when the argument's static type is Card. It compares num only.
	 */
	public boolean equals(Card that) {
		return this.getNum() == that.getNum();
	}

	@Override
	protected Card clone() {
		// The copy gets the same context and num, on a fresh random color; mem_num and any shown
		// mark are not copied.
		Card cardnew = new Card(this.getContext());
		cardnew.setNum(this.getNum());
		return cardnew;
	}
	
	public TextView getLabel(){
		return label;
	}
}

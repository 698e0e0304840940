/*
 * A 2048-style tile made of a translucent background view with a centred label stacked over it in
 * a FrameLayout. Both are inset 10 pixels at top and left, which leaves a gap between neighbouring
 * tiles. setNum stores the value, shows it as text only when positive, and picks the label
 * background colour for that value.
 */
package com.zendeza.android.game2048;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class Card extends FrameLayout {
	private int num = 0;
	private View background;
	private TextView label;

	public Card(Context context) {
		super(context);

		this.background = new View(getContext());
		LayoutParams backgroundLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		backgroundLayoutParams.setMargins(10, 10, 0, 0);
		background.setBackgroundColor(0x33FFFFFF);
		this.addView(background, backgroundLayoutParams);

		label = new TextView(getContext());
		label.setTextSize(28);
		label.setTextColor(Color.DKGRAY);
		label.setGravity(Gravity.CENTER);
		LayoutParams labelLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		labelLayoutParams.setMargins(10, 10, 0, 0);
		this.addView(label, labelLayoutParams);

		setNum(0);

	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
		// Zero and negative values show blank text.
		if (num <= 0) {
			label.setText("");
		} else {
			label.setText(num + "");
		}
		
		// 0 is transparent and each listed power of two has its own colour. Any other value,
		// including negatives and anything above 16384, falls to the default.
		switch (num) {
		case 0:
			label.setBackgroundColor(Color.TRANSPARENT);
			break;
		case 2:
			label.setBackgroundColor(0xFFEEE4DA);
			break;
		case 4:
			label.setBackgroundColor(0xFFEDE0C8);
			break;
		case 8:
			label.setBackgroundColor(0xFFF2B179);
			break;
		case 16:
			label.setBackgroundColor(0xFFF59563);
			break;
		case 32:
			label.setBackgroundColor(0xFFF67C5F);
			break;
		case 64:
			label.setBackgroundColor(0xFFF65E3B);
			break;
		case 128:
			label.setBackgroundColor(0xFFEDCF72);
			break;
		case 256:
			label.setBackgroundColor(0xFFEDCC61);
			break;
		case 512:
			label.setBackgroundColor(0xFFEDC850);
			break;
		case 1024:
			label.setBackgroundColor(0xFFEDC53F);
			break;
		case 2048:
			label.setBackgroundColor(0xFFEDC22E);
			break;
		case 4096:
			label.setBackgroundColor(0xFFDFB62C);
			break;
		case 8192:
			label.setBackgroundColor(0xFFD4AD29);
			break;
		case 16384:
			label.setBackgroundColor(0xFFBC981F);
			break;
		default:
			label.setBackgroundColor(0xFFA58313);
			break;
		}
	}

	/**
	 * Compares numbers only. Since the parameter type is Card this overloads Object.equals, so
	 * calls typed as Object still use identity.
	 */
	public boolean equals(Card card) {
		return this.getNum() == card.getNum();
	}
	@Override
	protected Card clone() {
		Card card=new Card(this.getContext());
		card.setNum(this.getNum());
		return card;
	}

	public TextView getLabel() {
		return label;
	}

}

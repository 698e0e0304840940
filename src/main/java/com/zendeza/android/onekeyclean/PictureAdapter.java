/*
 * Builds one Picture per index of the parallel arrays and serves them to a grid, inflating
 * picture_item only when no recycled view is given and then filling its image and title. The link
 * is stored but not shown, and item ids are simply the positions.
 */
package com.zendeza.android.onekeyclean;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendeza.android.taskmanager.R;

import java.util.ArrayList;
import java.util.List;

/** Grid adapter of ProductsExtend; the three arrays are parallel. */
public class PictureAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final List<Picture> pictures = new ArrayList<Picture>();

	/**
	 * The loop runs over images.length, so titles and links need at least that many entries or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public PictureAdapter(Context context, String[] titles, int[] images, String[] links) {
		inflater = LayoutInflater.from(context);
		for (int i = 0; i < images.length; i++) {
			pictures.add(new Picture(titles[i], images[i], links[i]));
		}
	}

	@Override
	public int getCount() {
		return pictures.size();
	}

	@Override
	public Object getItem(int position) {
		return pictures.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already has the layout, so only its two child views are refilled below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.picture_item, parent, false);
		}
		Picture p = pictures.get(position);
		((ImageView) convertView.findViewById(R.id.picture_image)).setImageResource(p.getImageId());
		((TextView) convertView.findViewById(R.id.picture_title)).setText(p.getTitle());
		return convertView;
	}
}

package com.zendeza.android.onekeyclean;

/** One grid item of ProductsExtend: title, image resource and store address. */
public class Picture {
	private final String title;
	private final int imageId;
	private final String link;

	public Picture(String title, int imageId, String link) {
		this.title = title;
		this.imageId = imageId;
		this.link = link;
	}

	public String getTitle() {
		return title;
	}

	public int getImageId() {
		return imageId;
	}

	public String getLink() {
		return link;
	}
}

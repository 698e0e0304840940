/*
 * Loads images from local file paths for ImageViews, returning cached bitmaps right away. On a
 * cache miss it returns null and starts a background decode of a downsampled copy. That copy goes
 * into the shared LRU cache and is set on the view only if the view's tag still equals the path,
 * so callers must tag views with the path before calling loadImage.
 */
package com.zendeza.android.wechatcleaner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

public class AsyncImageLoader {
	/**
	 * The cache limit is counted in bytes because sizeOf returns each bitmap's byte count, giving
	 * 5 MiB.
	 */
	final static int MEM_CACHE_DEFAULT_SIZE = 5 * 1024 * 1024;

	private LruCache<String, Bitmap> memCache;
	/**
	 * The target pixel length of an image's longer side, used as the divisor when choosing the
	 * sample size.
	 */
	private int imageRatio;

	public AsyncImageLoader(int imageRatio) {
		this.imageRatio = imageRatio;
		initMemCache();
	}

	private void initMemCache() {
		memCache = new LruCache<String, Bitmap>(MEM_CACHE_DEFAULT_SIZE)  {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
			
		};
	}

	public Bitmap getBitmapFromMem(String imageUrl) {
		return memCache.get(imageUrl);
	}

	public void putBitmapToMem(String imageUrl, Bitmap bitmap) {
		memCache.put(imageUrl, bitmap);
	}

	public Bitmap loadImage(ImageView imageView, String imageUrl) {
		// 先从内存缓存中获取Bitmap
		Bitmap bitmap = getBitmapFromMem(imageUrl);

		// Each call that misses starts its own task, so repeated calls before a decode finishes
		// decode the same file again.
		if(bitmap==null) {
			// 如果Bitmap没有缓存
			if (!TextUtils.isEmpty(imageUrl)) {
				// 如果imageUrl有效，启动异步线程完成图片缓存
				ImageDecodeTask imageDecodeTask = new ImageDecodeTask(imageView);
				imageDecodeTask.execute(imageUrl);
			}
		}
		return bitmap;
	}

	class ImageDecodeTask extends AsyncTask<String, Integer, Bitmap> {
		private String imageUrl;
		private ImageView imageView;

		public ImageDecodeTask(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			try {
				imageUrl = params[0];
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// RGB_565 uses 2 bytes per pixel and has no alpha channel, so more bitmaps fit in
				// the byte-limited cache.
				opt.inPreferredConfig = Bitmap.Config.RGB_565;
				// The first pass reads only the image dimensions into outWidth and outHeight,
				// without allocating pixels.
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imageUrl, opt);
				opt.inJustDecodeBounds = false;
				// Example: a 2000 by 1500 image with imageRatio 200 gives a sample size of 10,
				// which the decoder rounds down to a power of two. An image smaller than the ratio
				// gives 0, which is treated as 1.
				if(opt.outWidth > opt.outHeight)
					opt.inSampleSize = opt.outWidth/imageRatio;
				else
					opt.inSampleSize = opt.outHeight/imageRatio;
				Bitmap bitmap = BitmapFactory.decodeFile(imageUrl, opt);
				if (bitmap != null) {
					putBitmapToMem(imageUrl, bitmap);
				}
				return bitmap;
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// The tag check skips views that have been reused for another path while this decode
			// was running.
			if (result != null && imageView.getTag() != null && imageView.getTag().equals(imageUrl)) {
				imageView.setImageBitmap(result);
			}
		}
	}
}

/*
 * Reports RAM through Utils, and the total and free space of the data partition and of mounted
 * external storage through StatFs.
 */
package com.zendeza.android.phoneinfo;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.zendeza.android.onekeyclean.tools.Utils;

/**
 * Memory and storage sizes in MB. getRomInfo and getSDInfo give {total, available}.
 */
public class StorageManager {
	public static int getAvailRam(Context context) {
		return Utils.getAvailMem(context);
	}

	public static int getTotalRam() {
		return Utils.getTotalMemory() / 1024;
	}

	public static int[] getRomInfo() {
		return getInfo(Environment.getDataDirectory().getPath());
	}

	/** {0, 0} when no external storage is mounted. */
	public static int[] getSDInfo() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return new int[] { 0, 0 };
		return getInfo(Environment.getExternalStorageDirectory().getPath());
	}

	private static int[] getInfo(String path) {
		StatFs fs = new StatFs(path);
		long block = fs.getBlockSize();
		// The product is taken in long arithmetic: 1,000,000 blocks of 4096 bytes is 4,096,000,000
		// bytes, past the int range, and it only fits an int after dividing down to 3906 MB.
		return new int[] { (int) ((long) fs.getBlockCount() * block / 1024 / 1024),
				(int) ((long) fs.getAvailableBlocks() * block / 1024 / 1024) };
	}
}

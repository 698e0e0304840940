package com.zendeza.android.quickpicnote;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers of the photo notes: recursive delete and recursive copy of a folder.
 */
public class FileOperations {

	/** Deletes a file, or a directory with everything in it. */
	public static boolean delete(String path) {
		File file = new File(path);
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				delete(child.getAbsolutePath());
		}
		return file.delete();
	}

	/** Deletes a directory with everything in it. */
	public static boolean deleteDirectory(String path) {
		return delete(path);
	}

	/** Copies the folder src with everything in it into dst, creating dst; existing files are overwritten. */
	public static void copyDirectiory(String src, String dst) throws IOException {
		File dstDir = new File(dst);
		dstDir.mkdirs();
		File[] children = new File(src).listFiles();
		if (children == null)
			return;
		for (File child : children) {
			File target = new File(dstDir, child.getName());
			if (child.isDirectory()) {
				copyDirectiory(child.getAbsolutePath(), target.getAbsolutePath());
			} else {
				InputStream in = new FileInputStream(child);
				try {
					OutputStream out = new FileOutputStream(target);
					try {
						byte[] buf = new byte[8192];
						int n;
						while ((n = in.read(buf)) != -1)
							out.write(buf, 0, n);
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
			}
		}
	}
}

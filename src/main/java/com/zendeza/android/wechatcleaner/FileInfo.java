/*
 * Holds name, size, modification time and a media type for one file path, reading them from disk
 * once at construction. If the path does not exist, the name stays null and the size and time stay
 * 0.
 */
package com.zendeza.android.wechatcleaner;

import java.io.File;

public class FileInfo {
	String filePath;
	String fileName;
	long fileSize;
	long fileTime;
	boolean isChecked=false;
	int fileType; //0 音频 1 图像 2 视频
	
	public FileInfo(String filePath) {
		this.filePath = filePath;
		this.fileSize = 0;
		this.fileTime = 0;
		File file = new File(filePath);
		if(file!=null && file.exists()) {
			this.fileName = file.getName();
			this.fileSize = file.length();
			this.fileTime = file.lastModified();
			// Lowercasing makes the extension check case-insensitive; an unmatched extension
			// leaves fileType at its default 0, the same value as audio.
			String name_s = this.fileName.toLowerCase();
			if(name_s.endsWith(".mp3") || name_s.endsWith(".amr"))
				this.fileType = 0;
			else if(name_s.endsWith(".jpg"))
				this.fileType = 1;
			else if(name_s.endsWith(".mp4"))
				this.fileType = 2;
		}	
	}
}

/*
 * Holds one file's path, name, size, modification time and a numeric type code, all read from disk
 * once when the object is built. The type code comes from the lowercased extension, and the
 * adapter uses it to pick an icon, a MIME type for opening and a label. For a path that does not
 * exist, name stays null and size, time and type stay 0.
 */
package com.zendeza.android.filescleaner;

import java.io.File;

public class FileInfo {
	String filePath;
	String fileName;
	long fileSize;
	long fileTime;
	int fileType;
	/**
	 * Selection flag set by the row checkbox and by select-all; deletion acts only on entries
	 * where it is true.
	 */
	boolean isChecked = false;
	public FileInfo(String path){
		filePath = path;
		fileSize = 0;
		fileTime = 0;
		File f = new File(filePath);
		if(f != null && f.exists()){
			fileName = f.getName();
			fileSize = f.length();
			fileTime = f.lastModified();
			String tmpName = fileName.toLowerCase();

			if(tmpName.endsWith(".mp3") 
					|| tmpName.endsWith(".ogg")){
				fileType = 0;
			}
			else if(tmpName.endsWith(".txt")){
				fileType = 7;
			}
			else if(tmpName.endsWith(".pdf")){
				fileType = 6;
			}
			else if(tmpName.endsWith(".doc")
					|| tmpName.endsWith(".docx")){
				fileType = 3;
			}
			else if(tmpName.endsWith(".xls")
					|| tmpName.endsWith(".xlsx")){
				fileType = 4;
			}
			else if(tmpName.endsWith(".ppt")
					|| tmpName.endsWith(".pptx")){
				fileType = 5;
			}
			else if(tmpName.endsWith(".avi")
					|| tmpName.endsWith(".mp4")
					|| tmpName.endsWith(".rm")
					|| tmpName.endsWith(".rmvb")
					|| tmpName.endsWith(".3gp")){
				fileType = 1;
			}
			else if(tmpName.endsWith(".zip") 
					|| tmpName.endsWith(".rar") 
					|| tmpName.endsWith(".7z")){
				fileType = 2;
			}
			else{
				// Any extension not matched above gets code 8, e.g. a .jpg over 40 MB picked up by
				// the large-file category.
				fileType = 8;
			}
		}
	}
}

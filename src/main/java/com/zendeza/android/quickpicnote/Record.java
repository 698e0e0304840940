/*
 * Serializable holder for one note's title, image path and time, written to and read back from the
 * backup file.
 */
package com.zendeza.android.quickpicnote;

import java.io.Serializable;

public class Record implements Serializable {
	private static final long serialVersionUID = 1L;
	public String Title;
    public String Path;
    public String Time;

    public Record(String name, String path, String time) {
        this.Title = name;
        this.Path = path;
        this.Time = time;
    }
}

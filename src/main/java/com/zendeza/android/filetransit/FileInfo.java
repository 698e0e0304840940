/*
 * Serializable holder pairing a transferred file's name with its byte size.
 */
package com.zendeza.android.filetransit;

import java.io.Serializable;

/**
 * 描述：传输文件信息
 */
public class FileInfo implements Serializable{
    private static final long serialVersionUID = 9161095810722694390L;
    String fileName;
    long fileSize;
}

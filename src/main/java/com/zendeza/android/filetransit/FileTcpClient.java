/*
 * Runs on its own thread and writes the file's raw bytes over one TCP connection. It reports each
 * chunk, completion or failure to the send screen through Tools.Tips.
 */
package com.zendeza.android.filetransit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 描述：TCP客户端. Streams the file to msg.getReceiveUserIp():Tools.PORT_FILE in Tools.byteSize
 * chunks, counting Tools.sendProgress, then closes the socket so the receiver sees the end.
 */
public class FileTcpClient extends Thread {
	private Msg msg;
	private String filepath;

	public FileTcpClient(Msg msg, String filepath) {
		this.msg = msg;
		this.filepath = filepath;
	}

	@Override
	public void run() {
		Socket s = null;
		InputStream is = null;
		try {
			// A refused or unreachable host throws IOException, which is reported as SEND_ERROR.
			s = new Socket(msg.getReceiveUserIp(), Tools.PORT_FILE);
			OutputStream os = new BufferedOutputStream(s.getOutputStream());
			is = new BufferedInputStream(new FileInputStream(filepath));
			byte[] data = new byte[Tools.byteSize];
			int len;
			// sendProgress is static shared state; it is reset here and then raised by each
			// chunk's length. For example, a 10,000-byte file read in 4,096-byte chunks gives
			// 4096, 8192 and then 10000.
			Tools.sendProgress = 0;
			while ((len = is.read(data)) != -1) {
				os.write(data, 0, len);
				Tools.sendProgress += len;
				Tools.Tips(Tools.SENDACTIVITY, Tools.SENDFILEPROGRESS, null);
			}
			os.flush();
			// Closing the socket ends the stream, which is how the receiver learns the file is
			// complete; no length is sent beforehand.
			s.close();
			Tools.Tips(Tools.SENDACTIVITY, Tools.SENDFILEDONE, null);
		} catch (IOException e) {
			e.printStackTrace();
			Tools.Tips(Tools.SENDACTIVITY, Tools.SEND_ERROR, null);
		} finally {
			// Runs on success as well, so closing the socket a second time is expected here.
			try {
				if (is != null)
					is.close();
				if (s != null)
					s.close();
			} catch (IOException e) {
			}
		}
	}
}

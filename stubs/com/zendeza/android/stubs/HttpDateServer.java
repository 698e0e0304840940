/*
 * Stand-in for the web page whose HTTP Date header Utils.ntpSyncTime reads as the network time
 * (system property "ntp.http.url"). Every request gets an empty 200 answer whose Date header is its
 * own clock: System.currentTimeMillis() plus the skew given to the constructor. Tests start it on 127.0.0.1 with port 0 and set the property to url().
 */
package com.zendeza.android.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HttpDateServer {
	private final ServerSocket server;
	private final long skewMillis;

	public HttpDateServer(long skewMillis) throws IOException {
		this.skewMillis = skewMillis;
		server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(new Runnable() {
			public void run() {
				serve();
			}
		}, "http-date-stub");
		t.setDaemon(true);
		t.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getLocalPort() + "/";
	}

	public void stop() throws IOException {
		server.close();
	}

	private void serve() {
		SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
					String line;
					while ((line = in.readLine()) != null && line.length() > 0) {
						// request line and headers are not needed
					}
					String answer = "HTTP/1.1 200 OK\r\nDate: " + fmt.format(new Date(System.currentTimeMillis() + skewMillis))
							+ "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
					OutputStream out = s.getOutputStream();
					out.write(answer.getBytes("ISO-8859-1"));
					out.flush();
				} finally {
					s.close();
				}
			} catch (IOException e) {
				// closed
			}
		}
	}
}

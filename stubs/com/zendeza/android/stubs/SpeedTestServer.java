/*
 * Stand-in for the download server that phoneinfo.SpeedTest times (system property "speedtest.url").
 * Every request gets a 200 answer with a body of the given size (SpeedTest expects
 * SpeedTest.EXPECTED_SIZE_IN_BYTES). Tests start it on 127.0.0.1 with port 0 and set the property
 * to url().
 */
package com.zendeza.android.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SpeedTestServer {
	private final ServerSocket server;
	private final int size;

	public SpeedTestServer(int size) throws IOException {
		this.size = size;
		server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(new Runnable() {
			public void run() {
				serve();
			}
		}, "speed-test-stub");
		t.setDaemon(true);
		t.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getLocalPort() + "/down";
	}

	public void stop() throws IOException {
		server.close();
	}

	private void serve() {
		byte[] body = new byte[size];
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
					String line;
					while ((line = in.readLine()) != null && line.length() > 0) {
						// request line and headers are not needed
					}
					OutputStream out = s.getOutputStream();
					out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
							+ size + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
					out.write(body);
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

/*
 * Part of the stand-in web servers (HttpDateServer, SpeedTestServer): a plain HTTP server on
 * 127.0.0.1 with a free port that reads each request up to its blank line and lets the stand-in
 * write the whole answer.
 */
package com.zendeza.android.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class LoopbackHttpServer {
	/** Writes the status line, headers and body of one answer. */
	public interface Answer {
		void write(OutputStream out) throws IOException;
	}

	private final ServerSocket server;
	private final String path;

	public LoopbackHttpServer(String path, final Answer answer) throws IOException {
		this.path = path;
		server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(new Runnable() {
			public void run() {
				serve(answer);
			}
		}, "http-stub");
		t.setDaemon(true);
		t.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getLocalPort() + path;
	}

	public void stop() throws IOException {
		server.close();
	}

	private void serve(Answer answer) {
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
					answer.write(out);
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

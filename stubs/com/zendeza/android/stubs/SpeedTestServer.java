/*
 * Stand-in for the download server that phoneinfo.SpeedTest times (system property "speedtest.url").
 * Every request gets a 200 answer with a body of the given size (SpeedTest expects
 * SpeedTest.EXPECTED_SIZE_IN_BYTES). Tests start it on 127.0.0.1 with port 0 and set the property
 * to url().
 */
package com.zendeza.android.stubs;

import java.io.IOException;
import java.io.OutputStream;

public class SpeedTestServer extends LoopbackHttpServer {
	public SpeedTestServer(final int size) throws IOException {
		super("/down", new Answer() {
			public void write(OutputStream out) throws IOException {
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
						+ size + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
				out.write(new byte[size]);
			}
		});
	}
}

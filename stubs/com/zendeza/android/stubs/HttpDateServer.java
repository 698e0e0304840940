/*
 * Stand-in for the web page whose HTTP Date header Utils.ntpSyncTime and ntpsync.NtpSyncActivity
 * read as the network time (system property "ntp.http.url"). Every request gets an empty 200 answer
 * whose Date header is its own clock: System.currentTimeMillis() plus the skew given to the
 * constructor. Tests start it on 127.0.0.1 with port 0 and set the property to url().
 */
package com.zendeza.android.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HttpDateServer extends LoopbackHttpServer {
	public HttpDateServer(final long skewMillis) throws IOException {
		super("/", new Answer() {
			public void write(OutputStream out) throws IOException {
				SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
				fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
				out.write(("HTTP/1.1 200 OK\r\nDate: " + fmt.format(new Date(System.currentTimeMillis() + skewMillis))
						+ "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
			}
		});
	}
}

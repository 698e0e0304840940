/*
 * Stand-in for the NTP time server NtpSyncActivity asks (system properties "ntp.server" and
 * "ntp.port"). It answers each 48-byte request with its own clock: the request's transmit time
 * copied as originate, and receive/transmit read from System.currentTimeMillis() plus the skew
 * given to the constructor. Tests start it on 127.0.0.1 with port 0 and set the properties.
 */
package com.zendeza.android.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class NtpStubServer {
	private final DatagramSocket socket;
	private final long skewMillis;

	public NtpStubServer(long skewMillis) throws IOException {
		this.skewMillis = skewMillis;
		socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(new Runnable() {
			public void run() {
				serve();
			}
		}, "ntp-stub");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return socket.getLocalPort();
	}

	public void stop() {
		socket.close();
	}

	private void serve() {
		byte[] buf = new byte[48];
		while (!socket.isClosed()) {
			try {
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				socket.receive(in);
				byte[] out = new byte[48];
				out[0] = (byte) ((0 << 6) | (3 << 3) | 4); // LI 0, version 3, mode 4 (server)
				out[1] = 1; // stratum 1
				System.arraycopy(buf, 40, out, 24, 8); // originate = client's transmit
				put(out, 16, now());
				put(out, 32, now());
				put(out, 40, now());
				socket.send(new DatagramPacket(out, out.length, in.getAddress(), in.getPort()));
			} catch (IOException e) {
				// closed
			}
		}
	}

	private double now() {
		return (System.currentTimeMillis() + skewMillis) / 1000.0 + 2208988800.0;
	}

	private static void put(byte[] a, int at, double t) {
		long s = (long) t, f = (long) ((t - s) * 4294967296.0);
		for (int i = 3; i >= 0; i--) {
			a[at + i] = (byte) s;
			a[at + 4 + i] = (byte) f;
			s >>>= 8;
			f >>>= 8;
		}
	}
}

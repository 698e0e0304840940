package com.zendeza.android.ntpsync;

/**
 * One 48-byte NTP packet (RFC 4330 / 5905). Timestamps are seconds since 1900-01-01, sent as
 * 32-bit unsigned seconds plus a 32-bit fraction, big-endian.
 */
public class NtpMessage {
	/** Seconds between the NTP epoch (1900) and the Unix epoch (1970). */
	static final double EPOCH_GAP = 2208988800.0;

	/** Leap indicator 0, version 3, mode 3 (client). */
	private byte leapVersionMode = (byte) ((0 << 6) | (3 << 3) | 3);
	private double referenceTimestamp;
	public double originateTimestamp;
	public double receiveTimestamp;
	public double transmitTimestamp;

	/** A client request stamped with the current time as its transmit timestamp. */
	public NtpMessage() {
		transmitTimestamp = System.currentTimeMillis() / 1000.0 + EPOCH_GAP;
	}

	/** Parses a packet received from a server. */
	public NtpMessage(byte[] array) {
		leapVersionMode = array[0];
		referenceTimestamp = decodeTimestamp(array, 16);
		originateTimestamp = decodeTimestamp(array, 24);
		receiveTimestamp = decodeTimestamp(array, 32);
		transmitTimestamp = decodeTimestamp(array, 40);
	}

	public byte[] toByteArray() {
		byte[] p = new byte[48];
		p[0] = leapVersionMode;
		encodeTimestamp(p, 16, referenceTimestamp);
		encodeTimestamp(p, 24, originateTimestamp);
		encodeTimestamp(p, 32, receiveTimestamp);
		encodeTimestamp(p, 40, transmitTimestamp);
		return p;
	}

	private static double decodeTimestamp(byte[] array, int pointer) {
		long seconds = 0, fraction = 0;
		for (int i = 0; i < 4; i++) {
			seconds = (seconds << 8) | (array[pointer + i] & 0xFF);
			fraction = (fraction << 8) | (array[pointer + 4 + i] & 0xFF);
		}
		return seconds + fraction / 4294967296.0;
	}

	private static void encodeTimestamp(byte[] array, int pointer, double timestamp) {
		long seconds = (long) timestamp;
		long fraction = (long) ((timestamp - seconds) * 4294967296.0);
		for (int i = 3; i >= 0; i--) {
			array[pointer + i] = (byte) seconds;
			array[pointer + 4 + i] = (byte) fraction;
			seconds >>>= 8;
			fraction >>>= 8;
		}
	}
}

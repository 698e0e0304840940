/*
 * Reads a SOAP request template, puts the number into it, posts it to the web service and pulls
 * the text of the getMobileCodeInfoResult element out of the XML reply. The mobile.service.url
 * system property can override the endpoint.
 */
package com.zendeza.android.phonenumberquery;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Asks the phone-number location web service (SOAP 1.2) where a mobile number belongs. */
public class MobileInfoService {

	/**
	 * Fills the number into the SOAP template, posts it and returns the reply text, e.g.
	 * "13912345678：江苏 南京 江苏移动全球通卡", or null when the service does not answer 200.
	 */
	public static String getMobileAddress(InputStream soapTemplate, String mobile) throws Exception {
		// Every "$mobile" in the template is replaced. readAll closes the template stream, so
		// callers can't reuse it.
		String soap = new String(readAll(soapTemplate), "UTF-8").replace("$mobile", mobile);
		byte[] data = soap.getBytes("UTF-8");
		URL url = new URL(System.getProperty("mobile.service.url",
				"http://ws.webxml.com.cn/WebServices/MobileCodeWS.asmx"));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Each timeout is 5 s, and running past either one throws out of this method rather than
		// returning null.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
		// Content-Length counts UTF-8 bytes, not characters, because any non-ASCII character takes
		// several bytes.
		conn.setRequestProperty("Content-Length", String.valueOf(data.length));
		OutputStream out = conn.getOutputStream();
		out.write(data);
		out.flush();
		try {
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return parseResponseXML(conn.getInputStream());
			}
			return null;
		} finally {
			conn.disconnect();
		}
	}

	private static String parseResponseXML(InputStream in) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		// Scans events up to the first getMobileCodeInfoResult start tag and returns its text. A
		// reply without that element yields null.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && "getMobileCodeInfoResult".equals(parser.getName())) {
				return parser.nextText();
			}
		}
		return null;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = in.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		in.close();
		return bos.toByteArray();
	}
}

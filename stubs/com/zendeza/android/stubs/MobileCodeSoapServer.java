/*
 * Stand-in for the phone-number location web service (SOAP 1.2 getMobileCodeInfo) that
 * phonenumberquery.MobileInfoService posts to. It answers from a small table of number prefixes.
 * Tests start it on 127.0.0.1 with port 0 and set the system property "mobile.service.url" to url().
 */
package com.zendeza.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MobileCodeSoapServer {
	/** First seven digits -> "province city card type". */
	private static final Map<String, String> TABLE = new LinkedHashMap<String, String>();
	static {
		TABLE.put("1390000", "北京 北京 北京移动全球通卡");
		TABLE.put("1391234", "江苏 南京 江苏移动全球通卡");
		TABLE.put("1301234", "广东 广州 广东联通GSM卡");
		TABLE.put("1331234", "上海 上海 上海电信CDMA卡");
	}

	private HttpServer server;

	public String start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path and method gets a 200 SOAP answer in this stub, even when the body is not a
		// SOAP envelope or has no mobileCode element; a SOAP 1.2 service answers a malformed
		// request with a SOAP fault instead.
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				String body = new String(readAll(ex.getRequestBody()), "UTF-8");
				Matcher m = Pattern.compile("<mobileCode>(\\d*)</mobileCode>").matcher(body);
				String number = m.find() ? m.group(1) : "";
				String info = number.length() >= 7 ? TABLE.get(number.substring(0, 7)) : null;
				String result = info == null ? "没有此号码记录" : number + "：" + info;
				byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
						+ "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
						+ "<getMobileCodeInfoResponse xmlns=\"http://WebXml.com.cn/\"><getMobileCodeInfoResult>"
						+ result + "</getMobileCodeInfoResult></getMobileCodeInfoResponse></soap:Body></soap:Envelope>")
						.getBytes("UTF-8");
				ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
				ex.sendResponseHeaders(200, out.length);
				OutputStream os = ex.getResponseBody();
				os.write(out);
				os.close();
			}
		});
		server.start();
		return url();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/WebServices/MobileCodeWS.asmx";
	}

	public void stop() {
		server.stop(0);
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = in.read(buf)) != -1) bos.write(buf, 0, n);
		return bos.toByteArray();
	}
}

package com.zendeza.android.wifireader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.zendeza.android.onekeyclean.tools.Api;
import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the phone's saved Wi-Fi networks with their passwords, read through root from the
 * wpa_supplicant configuration file.
 */
public class WifiReaderActivity extends Activity {
	static final String WPA_CONF = "/data/misc/wifi/wpa_supplicant.conf";
	static final String NO_PASSWORD = "无密码";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_reader_main);
		Utils.setActionBar(this, getString(R.string.wifi_reader_title), 0);
		ListView lv = (ListView) findViewById(R.id.listbody);
		lv.setEmptyView(findViewById(R.id.tvWifiEmpty));

		StringBuilder res = new StringBuilder();
		int code;
		try {
			code = Api.runScriptAsRoot(this, "cat " + WPA_CONF, res);
		} catch (IOException e) {
			code = -1;
		}
		if (code != 0) {
			Toast.makeText(this, "无法获取ROOT权限，读取WiFi密码失败", Toast.LENGTH_LONG).show();
			return;
		}
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (String[] network : parseNetworks(res.toString())) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("name", network[0]);
			row.put("password", "密码：" + network[1]);
			rows.add(row);
		}
		lv.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { "name", "password" }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	/**
	 * {ssid, password} for each network={...} block that names an ssid. The password is psk, else
	 * wep_key0, else NO_PASSWORD; surrounding quotes are dropped (a hex value has none).
	 */
	static List<String[]> parseNetworks(String conf) {
		List<String[]> list = new ArrayList<String[]>();
		String ssid = null, psk = null;
		boolean inNetwork = false;
		for (String line : conf.split("\n")) {
			String t = line.trim();
			if (t.startsWith("network={")) {
				inNetwork = true;
				ssid = null;
				psk = null;
			} else if (!inNetwork) {
				continue;
			} else if (t.equals("}")) {
				if (ssid != null)
					list.add(new String[] { ssid, psk == null ? NO_PASSWORD : psk });
				inNetwork = false;
			} else if (t.startsWith("ssid=")) {
				ssid = unquote(t.substring(5));
			} else if (t.startsWith("psk=")) {
				psk = unquote(t.substring(4));
			} else if (t.startsWith("wep_key0=") && psk == null) {
				psk = unquote(t.substring(9));
			}
		}
		return list;
	}

	private static String unquote(String s) {
		if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
			return s.substring(1, s.length() - 1);
		return s;
	}
}

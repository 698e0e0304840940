package com.zendeza.android.wifireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zendeza.android.onekeyclean.SuStub;
import com.zendeza.android.taskmanager.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Wi-Fi passwords: saved networks read through root. */
@RunWith(RobolectricTestRunner.class)
public class WifiReaderTest {
	@Before
	public void root() {
		SuStub.reset();
	}

	private static String row(ListView lv, int i) {
		View v = lv.getAdapter().getView(i, null, lv);
		return ((TextView) v.findViewById(android.R.id.text1)).getText() + " " + ((TextView) v.findViewById(android.R.id.text2)).getText();
	}

	@Test
	public void listsEachSavedNetworkWithItsPassword() throws Exception {
		SuStub.data(WifiReaderActivity.WPA_CONF, "ctrl_interface=/data/misc/wifi/sockets\nupdate_config=1\n\n"
				+ "network={\n\tssid=\"Home\"\n\tpsk=\"secret123\"\n\tkey_mgmt=WPA-PSK\n\tpriority=2\n}\n\n"
				+ "network={\n\tssid=\"Cafe\"\n\tkey_mgmt=NONE\n}\n");
		WifiReaderActivity act = Robolectric.buildActivity(WifiReaderActivity.class).setup().get();
		assertTrue(SuStub.log().contains("cat " + WifiReaderActivity.WPA_CONF));
		ListView lv = (ListView) act.findViewById(R.id.listbody);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Home 密码：secret123", row(lv, 0));
		assertEquals("Cafe 密码：无密码", row(lv, 1));
	}

	@Test
	public void withoutRootNothingIsListed() throws Exception {
		SuStub.refuse();
		WifiReaderActivity act = Robolectric.buildActivity(WifiReaderActivity.class).setup().get();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("ROOT"));
		assertEquals(View.VISIBLE, act.findViewById(R.id.tvWifiEmpty).getVisibility());
	}

	@Test
	public void savedNetworksFileRules() {
		List<String[]> l = WifiReaderActivity.parseNetworks("network={\n ssid=\"Office\"\n key_mgmt=NONE\n"
				+ " wep_key0=\"abcde\"\n}\nnetwork={\n ssid=4d79576966\n psk=0123456789abcdef\n}\n"
				+ "network={\n psk=\"orphan\"\n}\nssid=\"outside\"\n");
		assertEquals(2, l.size());
		assertEquals("Office/abcde", l.get(0)[0] + "/" + l.get(0)[1]);
		assertEquals("4d79576966/0123456789abcdef", l.get(1)[0] + "/" + l.get(1)[1]);
	}
}

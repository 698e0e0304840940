package com.zendeza.android.filetransit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zendeza.android.taskmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FileTransitTest {

	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (done.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Wi-Fi connected with the address 127.0.0.2: the peers' packets come from 127.0.0.1, so none is taken for our own. */
	private static void connectWifi() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
		shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	private static boolean shown(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && title.equals(shadowOf((AlertDialog) d).getTitle().toString()))
				return true;
		return false;
	}

	@Test
	public void nicknameIsStoredAndReceiveNeedsWifi() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		TextView tvName = (TextView) main.findViewById(R.id.tvName);
		assertEquals("您好\n" + Build.MANUFACTURER + " " + Build.MODEL, tvName.getText().toString());
		main.findViewById(R.id.btnChangeName).performClick();
		AlertDialog dg = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dg.findViewById(R.id.file_name)).setText("Bob");
		dg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("您好\nBob", tvName.getText().toString());
		assertEquals("Bob", main.getSharedPreferences("TaskManager", 0).getString("FTLocalUserName", null));

		main.findViewById(R.id.btnReceive).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("对不起，您当前网络环境不是WIFI，请接入WIFI后重试，谢谢！", ShadowToast.getTextOfLatestToast());
	}

	/** Both ends on loopback: the sender finds the receiver, then streams the file into FileTransit. */
	@Test
	public void sharedFileReachesReceiverOverLoopback() throws Exception {
		connectWifi();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.btnReceive).performClick();
		Intent recIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(ReceiveActivity.class.getName(), recIntent.getComponent().getClassName());
		ActivityController<ReceiveActivity> rec = Robolectric.buildActivity(ReceiveActivity.class, recIntent).setup();
		Thread.sleep(300);

		File src = new File(Environment.getExternalStorageDirectory(), "Download/photo.jpg");
		src.getParentFile().mkdirs();
		byte[] data = new byte[23456];
		new Random(1).nextBytes(data);
		FileOutputStream out = new FileOutputStream(src);
		out.write(data);
		out.close();
		Intent share = new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(src));
		ActivityController<SendActivity> send = Robolectric.buildActivity(SendActivity.class, share).setup();
		try {
			final ListView peers = (ListView) send.get().findViewById(R.id.listbody);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return peers.getChildCount() == 1;
				}
			});
			UserAdapter.User peer = (UserAdapter.User) peers.getAdapter().getItem(0);
			assertEquals("127.0.0.1", peer.UserIP);

			peers.performItemClick(peers.getChildAt(0), 0, 0);
			final File received = new File(Environment.getExternalStorageDirectory(), "FileTransit/photo.jpg");
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return shown("文件接收完成") && shown("文件发送完成");
				}
			});
			assertTrue(Arrays.equals(data, Files.readAllBytes(received.toPath())));
		} finally {
			rec.destroy();
			Thread.sleep(300);
			send.destroy();
			Thread.sleep(300);
		}
	}

	/** The rule for a name already taken in the folder: name(n).ext with the first free n. */
	@Test
	public void receivedFileGetsFreeName() throws Exception {
		File dir = Files.createTempDirectory("ft").toFile();
		Tools.newsavepath = dir.getPath();
		Tools tools = new Tools();
		tools.setNewFileName("a.txt");
		assertEquals("a.txt", Tools.newfileName);
		new File(dir, "a.txt").createNewFile();
		new File(dir, "a(1).txt").createNewFile();
		tools.setNewFileName("a.txt");
		assertEquals("a(2).txt", Tools.newfileName);
		new File(dir, "README").createNewFile();
		tools.setNewFileName("README");
		assertEquals("README(1)", Tools.newfileName);
	}
}

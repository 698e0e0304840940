package com.zendeza.android.filetransit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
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
import android.provider.MediaStore;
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
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FileTransitTest {

	/** Idles the main looper until done; meanwhile the other phone sends resend (if any) about once a second. */
	static void waitFor(Msg resend, Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500; i++) {
			if (resend != null && i % 50 == 0)
				udp(resend);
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

	/** The test plays the other phone: sends msg from 127.0.0.1 to the app's receive port. */
	private static void udp(Msg msg) throws Exception {
		byte[] b = Tools.toByteArray(msg);
		DatagramSocket ds = new DatagramSocket();
		ds.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), Tools.PORT_RECEIVE));
		ds.close();
	}

	/** Closes a transit end and waits until its receive loop has let go of the UDP port. */
	private static void close(ActivityController<?> end) throws Exception {
		end.destroy();
		for (int i = 0; i < 100; i++) {
			try {
				new DatagramSocket(Tools.PORT_RECEIVE).close();
				return;
			} catch (BindException e) {
				udp(new Msg("Peer", "127.0.0.1", Tools.CMD_OFFLINE, null)); // wakes a loop that missed its own
				Thread.sleep(50);
			}
		}
		fail("the receive loop still holds its port");
	}

	private static byte[] photo() {
		byte[] data = new byte[23456];
		new Random(1).nextBytes(data);
		return data;
	}

	/** The app receives; the test is the sending phone. One end of the app runs at a time. */
	@Test
	public void fileFromPeerIsSavedInFileTransit() throws Exception {
		connectWifi();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.btnReceive).performClick();
		Intent recIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(ReceiveActivity.class.getName(), recIntent.getComponent().getClassName());
		ActivityController<ReceiveActivity> rec = Robolectric.buildActivity(ReceiveActivity.class, recIntent).setup();
		try {
			byte[] data = photo();
			FileInfo fi = new FileInfo();
			fi.fileName = "photo.jpg";
			fi.fileSize = data.length;
			TextView tips = (TextView) rec.get().findViewById(R.id.tvTips);
			waitFor(new Msg("Peer", "127.0.0.2", Tools.CMD_FILEINFO, fi), () -> tips.getText().toString().startsWith("正在接收：photo.jpg"));
			Socket s = new Socket("127.0.0.1", Tools.PORT_FILE);
			s.getOutputStream().write(data);
			s.close();
			waitFor(null, () -> shown("文件接收完成"));
			File received = new File(Environment.getExternalStorageDirectory(), "FileTransit/photo.jpg");
			assertArrayEquals(data, Files.readAllBytes(received.toPath()));
		} finally {
			close(rec);
		}
	}

	/**
	 * The app sends; the test is the receiving phone. It holds the receive port while the app announces itself
	 * (else the app would answer its own broadcast), and the send port when the app sends the file info to the
	 * peer (else the app's own receive loop, on the same machine, would take it).
	 */
	@Test
	public void sharedFileReachesPeerThatAnswers() throws Exception {
		connectWifi();
		byte[] data = photo();
		File src = new File(Environment.getExternalStorageDirectory(), "Download/photo.jpg");
		src.getParentFile().mkdirs();
		Files.write(src.toPath(), data);
		Intent share = new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(src));
		DatagramSocket receivePort = new DatagramSocket(Tools.PORT_RECEIVE), sendPort = null;
		ServerSocket tcp = new ServerSocket(Tools.PORT_FILE);
		ActivityController<SendActivity> send = Robolectric.buildActivity(SendActivity.class, share).setup();
		try {
			DatagramPacket dp = new DatagramPacket(new byte[4096], 4096);
			receivePort.setSoTimeout(10000);
			receivePort.receive(dp);
			receivePort.close();
			assertEquals(Tools.CMD_ONLINE, ((Msg) Tools.toObject(Arrays.copyOf(dp.getData(), dp.getLength()))).getMsgType());
			ListView peers = (ListView) send.get().findViewById(R.id.listbody);
			waitFor(new Msg("Peer", "127.0.0.1", Tools.CMD_ACKONLINE, null), () -> peers.getChildCount() == 1);
			UserAdapter.User peer = (UserAdapter.User) peers.getAdapter().getItem(0);
			assertEquals("127.0.0.1", peer.UserIP);

			sendPort = new DatagramSocket(Tools.PORT_SEND);
			peers.performItemClick(peers.getChildAt(0), 0, 0);
			TextView tips = (TextView) send.get().findViewById(R.id.tvTips);
			waitFor(null, () -> tips.getText().toString().startsWith("正在发送：photo.jpg"));
			waitFor(new Msg("Peer", "127.0.0.1", Tools.CMD_ACKFILEINFO, null), () -> shown("文件发送完成"));
			tcp.setSoTimeout(10000);
			Socket s = tcp.accept();
			assertArrayEquals(data, s.getInputStream().readAllBytes());
			s.close();
		} finally {
			receivePort.close();
			if (sendPort != null)
				sendPort.close();
			tcp.close();
			close(send);
		}
	}

	/** A gallery shares its photo by its media store content: URI; the file behind it is the one sent. */
	@Test
	public void fileSharedAsContentUriIsSent() throws Exception {
		byte[] data = photo();
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues row = new ContentValues();
		row.put(MediaStore.MediaColumns.DISPLAY_NAME, "photo.jpg");
		Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		OutputStream out = cr.openOutputStream(uri);
		out.write(data);
		out.close();
		ServerSocket tcp = new ServerSocket(Tools.PORT_FILE);
		ActivityController<SendActivity> send = Robolectric.buildActivity(SendActivity.class,
				new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri)).setup();
		try {
			Tools.notifySendFile("127.0.0.1"); // what the peer's acknowledgement of the file info does
			shadowOf(Looper.getMainLooper()).idle();
			tcp.setSoTimeout(10000);
			Socket s = tcp.accept();
			assertArrayEquals(data, s.getInputStream().readAllBytes());
			s.close();
		} finally {
			tcp.close();
			close(send);
		}
	}

	/** A datagram is read only as the app's message (a Msg, with a FileInfo body); another object is not read. */
	@Test
	public void datagramsAreReadOnlyAsMessages() {
		FileInfo fi = new FileInfo();
		fi.fileName = "a.txt";
		Msg msg = (Msg) Tools.toObject(Tools.toByteArray(new Msg("Peer", "127.0.0.1", Tools.CMD_FILEINFO, fi)));
		assertEquals("a.txt", ((FileInfo) msg.getBody()).fileName);
		assertNull(Tools.toObject(Tools.toByteArray(new Date(0))));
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

/*
 * Shows the device clock next to a network-corrected clock and can set the device clock to the
 * corrected time. onCreate starts a one-second Timer and a worker thread. The worker measures
 * localClockOffset with one NTP exchange, falls back to an HTTP Date header, and sets isNtpTime or
 * isWebTime. Timer ticks and worker results reach the UI only as mHandler messages, which redraw
 * the clocks or show toasts. onClick writes now plus the offset through a root shell and, on
 * success, zeroes the offset so both clocks match.
 */
package com.zendeza.android.ntpsync;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class NtpSyncActivity extends Activity implements View.OnClickListener{
	// Basic Activity variables
	private static String[] dayOfWeek = { "", "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
	/**
	 * Indexed directly by Calendar.MONTH, which starts at 0 for January.
	 */
	private static String[] monthOfYear = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov",
			"Dec" };
	private TextView tvAHour, tvAMinute, tvASecond, tvSHour, tvSMinute, tvSSecond, tvDate, tvOffset;
	private Button btnTimeSync;
	private DecimalFormat df, dfOffset;
	private Calendar curCal;
	private Timer timer = null;
	/**
	 * Seconds to add to the device clock to get network time. The worker thread writes it, and
	 * each tick and onClick read it.
	 */
	private double localClockOffset;
	/**
	 * Neither flag is set until a network source answers. Until one is true, the corrected clock
	 * stays blank and onClick refuses to sync.
	 */
	private boolean isNtpTime = false, isWebTime = false;

	// This is the Handler that gets information back from the other threads and
	// updates the clock display
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 0 is the per-second tick from MyTimerTask; 1 and 2 report which source produced the
			// offset; 3 and 4 report whether the clock sync through su succeeded.
			switch (msg.what) {
			case 0:
				curCal = Calendar.getInstance();
				tvSHour.setText(df.format(curCal.get(Calendar.HOUR_OF_DAY)));
				tvSMinute.setText(df.format(curCal.get(Calendar.MINUTE)));
				tvSSecond.setText(df.format(curCal.get(Calendar.SECOND)));

				if (isNtpTime || isWebTime) {
					// Show the offset between the device clock and the network time
					tvOffset.setText(dfOffset.format(localClockOffset * -1));

					// Adding 0.5 before the cast rounds the millisecond offset. For example,
					// 0.4996 s gives 499.6 + 0.5 = 500.1, which becomes 500 ms.
					curCal.setTimeInMillis(System.currentTimeMillis() + (long) (0.5 + localClockOffset * 1000));
					tvAHour.setText(df.format(curCal.get(Calendar.HOUR_OF_DAY)));
					tvAMinute.setText(df.format(curCal.get(Calendar.MINUTE)));
					tvASecond.setText(df.format(curCal.get(Calendar.SECOND)));
				}
				// When an offset exists, curCal holds the corrected time here; otherwise it holds
				// the device time. The date therefore follows whichever clock was computed last.
				tvDate.setText(dayOfWeek[curCal.get(Calendar.DAY_OF_WEEK)] + ", "
						+ df.format(curCal.get(Calendar.DAY_OF_MONTH)) + " " + monthOfYear[curCal.get(Calendar.MONTH)]
						+ " " + curCal.get(Calendar.YEAR));
				break;
			case 1:
				Toast.makeText(NtpSyncActivity.this, "获取NTP时间成功！", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(NtpSyncActivity.this, "获取WEB时间成功！", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(NtpSyncActivity.this, "同步时钟成功！", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(NtpSyncActivity.this, "请ROOT后再设置时间，谢谢！", Toast.LENGTH_SHORT).show();
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ntp_sync_main);
		Utils.setActionBar(this, getResources().getString(R.string.ntp_time_title), 1);

		tvSHour = (TextView) findViewById(R.id.s_hour);
		tvSMinute = (TextView) findViewById(R.id.s_minute);
		tvSSecond = (TextView) findViewById(R.id.s_second);

		tvAHour = (TextView) findViewById(R.id.a_hour);
		tvAMinute = (TextView) findViewById(R.id.a_minute);
		tvASecond = (TextView) findViewById(R.id.a_second);

		tvDate = (TextView) findViewById(R.id.date);
		tvOffset = (TextView) findViewById(R.id.offset);
		
		btnTimeSync = (Button) findViewById(R.id.btnTimeSync);
		btnTimeSync.setOnClickListener(this);

		df = new DecimalFormat("00");
		dfOffset = new DecimalFormat("0.000");
		timer = new Timer();
		timer.scheduleAtFixedRate(new MyTimerTask(), 1000, 1000);

		new Thread(new Runnable() {

			@Override
			public void run() {
				InetAddress ipv4Addr = null;
				int timeout = 3 * 1000;
				// Integer.getInteger reads the ntp.port system property and falls back to the
				// standard NTP port 123.
				int port = Integer.getInteger("ntp.port", 123);

				try {
					ipv4Addr = InetAddress.getByName(System.getProperty("ntp.server", "133.100.11.8"));
				} catch (UnknownHostException e1) {
					e1.printStackTrace();
				}

				DatagramSocket socket = null;
				try {
					socket = new DatagramSocket();
					// Without the 3 s timeout, receive would block forever when no reply arrives.
					// The timeout throws an IOException subclass, which leaves isNtpTime false and
					// leads to the HTTP fallback.
					socket.setSoTimeout(timeout);
					byte[] data = new NtpMessage().toByteArray();
					DatagramPacket outgoing = new DatagramPacket(data, data.length, ipv4Addr, port);
					// Used only for the logged round trip; the offset uses the originate timestamp
					// echoed in the reply.
					long sendtime = System.currentTimeMillis();

					socket.send(outgoing);
					// The request buffer is reused, so the reply is read into the same array, up
					// to its length.
					DatagramPacket incoming = new DatagramPacket(data, data.length);
					socket.receive(incoming);
					long responseTime = System.currentTimeMillis() - sendtime;

					// T4 in NTP seconds.
					double destinationTimestamp = (System.currentTimeMillis() / 1000.0) + NtpMessage.EPOCH_GAP;
					NtpMessage msg = new NtpMessage(incoming.getData());

					// This is the NTP offset ((T2-T1)+(T3-T4))/2 in seconds. For example,
					// T1=100.0, T2=100.6, T3=100.7 and T4=100.3 give 0.5*(0.6+0.4)=0.5, so the
					// device is half a second behind.
					localClockOffset = 0.5 * ((msg.receiveTimestamp - msg.originateTimestamp) + (msg.transmitTimestamp - destinationTimestamp));
					Log.i("", "poll: valid NTP request received the local clock offset is " + localClockOffset + ", responseTime= " + responseTime + "ms");
					isNtpTime = true;
					mHandler.sendEmptyMessage(1);
				} catch (SocketException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (socket != null)
						socket.close();
				}

				// The HTTP source is tried only when the NTP exchange did not complete.
				if (!isNtpTime) {
					try {
						URL url = new URL(System.getProperty("ntp.http.url", "http://www.baidu.com"));
						long sendtime = System.currentTimeMillis();
						URLConnection uc = url.openConnection();
						uc.connect();
						long webResponseTime = System.currentTimeMillis() - sendtime, serverDate = uc.getDate();
						isWebTime = true;
						// Assumes the server stamped its Date halfway through the request;
						// webResponseTime/2 is long division. For example, a 400 ms round trip, a
						// Date of 10,000,000 ms and a now of 10,000,300 ms give
						// (200+10,000,000-10,000,300)/1000 = -0.1 s.
						localClockOffset = (webResponseTime / 2 + serverDate - System.currentTimeMillis()) / (double) 1000;
						mHandler.sendEmptyMessage(2);
						Date date = new Date(serverDate);
						Log.i("", date.getHours() + "时" + date.getMinutes() + "分" + date.getSeconds() + "秒");
						Log.i("", "webResonseTime:" + webResponseTime);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
		}).start();

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer stops the tick messages that would otherwise keep updating views
		// after destruction.
		if (timer != null)
			timer.cancel();
		super.onDestroy();
	}

	/**
	 * Runs on the Timer's own thread, so it only posts message 0 and leaves all view work to
	 * mHandler.
	 */
	private class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			mHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onClick(View v) {
		// Without a network offset, a sync would only rewrite the current device time, so it is
		// refused.
		if (!isNtpTime && !isWebTime) {
			Toast.makeText(NtpSyncActivity.this, "不好意思，网络时间获取失败！", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Uses the same rounding as the display tick, so the time written matches the corrected
		// clock on screen.
		final long time = System.currentTimeMillis() + (long) (0.5 + localClockOffset * 1000);		
		// The fields run month, day, hour, minute, four-digit year, then seconds after the dot.
		// This form is written only from Lollipop on.
		final String timestamp = new SimpleDateFormat("MMddHHmmyyyy.ss").format(new Date(time));
		Log.i("", "Timestamp:" + timestamp);
		
		// su may wait for the user to grant root, so it runs off the UI thread and reports through
		// mHandler.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Runtime runtime = Runtime.getRuntime();
				try {
					Process proc = runtime.exec(System.getProperty("su.command", "su")); // 获取root权限
					OutputStreamWriter out = new OutputStreamWriter(proc.getOutputStream());
					// Below Lollipop the date command gets whole seconds since the epoch; from
					// Lollipop on it gets the formatted timestamp.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						out.write("date " + (time / 1000L));
					}else{
						out.write("date " + timestamp);
					}
					out.write("\nexit\n"); // 结束时必须执行exit，否则waitFor一直阻塞
					out.flush();
					// Exit status 0 counts as success. Any other status, or any exception from
					// starting or feeding su, reports message 4.
					if (proc.waitFor() == 0){
						Log.e("Debug", "Successfully to su");
						// The device clock now carries the correction, so the offset is zeroed to
						// stop the corrected display from applying it a second time.
						localClockOffset = 0.0;
						Vibrator myVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
						myVibrator.vibrate(300);
						mHandler.sendEmptyMessage(3);
					}else
						mHandler.sendEmptyMessage(4);
				} catch (Exception e) {
					mHandler.sendEmptyMessage(4);
				} 
			}
		}).start();
	}
	@Override
	public void onBackPressed() {
		// The slide animation is set after finish so that it applies to this exit.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);	
	}
}

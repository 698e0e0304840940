/*
 * Shows device hardware and software details in seven titled groups: CPU, GPU, storage, screen,
 * camera, network and system. onCreate binds the groups, starts a spinning loading image and posts
 * a Runnable for one second later. That Runnable calls initInfo, which fills each group through
 * setPhoneInfoItem, then hides the spinner. Each init method appends rows to its own group and
 * makes the group visible, and initInfo finally shows the speed-test button. The button starts a
 * SpeedTest and disables itself; showSpeed shows the speed in a dialog and re-enables it.
 * onBackPressed cancels the pending Runnable and nulls the button, which showSpeed checks.
 */
package com.zendeza.android.phoneinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendeza.android.onekeyclean.tools.Api;
import com.zendeza.android.taskmanager.R;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

public class PhoneInfoActivity extends Activity implements View.OnClickListener {
	private static final String TAG = PhoneInfoActivity.class
			.getSimpleName();

	/**
	 * Created with the activity on its thread, so the posted Runnable runs on that same thread;
	 * the field also lets onBackPressed cancel it.
	 */
	private Handler handler = new Handler();

	private LinearLayout cpuLayout, gpuLayout, storageLayout, screenLayout,
			cameraLayout, networkLayout, systemLayout;
	private ImageView imgLoading;
	private Animation rotateAnimation;
	private LayoutInflater li;
	private Button btnSpeedTest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features have to be requested before setContentView. The determinate bar stays
		// hidden until onClick starts a speed test.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarVisibility(false);

		setContentView(R.layout.hardware_details);

		// 初始化界面元素
		cpuLayout = (LinearLayout) findViewById(R.id.cpu_group);
		gpuLayout = (LinearLayout) findViewById(R.id.gpu_group);
		storageLayout = (LinearLayout) findViewById(R.id.storage_group);
		screenLayout = (LinearLayout) findViewById(R.id.screen_group);
		cameraLayout = (LinearLayout) findViewById(R.id.camera_group);
		networkLayout = (LinearLayout) findViewById(R.id.network_group);
		systemLayout = (LinearLayout) findViewById(R.id.system_group);
		btnSpeedTest = (Button) findViewById(R.id.btnSpeedTest);
		btnSpeedTest.setOnClickListener(this);

		// 给每个组设置标题
		((TextView) cpuLayout.findViewById(R.id.group_title)).setText("CPU");
		((TextView) gpuLayout.findViewById(R.id.group_title)).setText("GPU");
		((TextView) storageLayout.findViewById(R.id.group_title)).setText("存储");
		((TextView) screenLayout.findViewById(R.id.group_title)).setText("屏幕");
		((TextView) networkLayout.findViewById(R.id.group_title))
				.setText("网络信息");
		((TextView) cameraLayout.findViewById(R.id.group_title)).setText("摄像头");
		((TextView) systemLayout.findViewById(R.id.group_title))
				.setText("系统和软件");

		// 启动加载动画
		imgLoading = (ImageView) findViewById(R.id.imgLoading);
		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
		imgLoading.startAnimation(rotateAnimation);
		// 获取LayoutInflater
		li = LayoutInflater.from(this);

		// All collection then runs on this thread after one second, by which time the layout and
		// the spinning image have had a chance to draw.
		handler.postDelayed(runnable, 1000);
	}

	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			initInfo();
			// 停止加载动画
			imgLoading.setVisibility(View.GONE);
			imgLoading.clearAnimation();
		}
	};

	/**
	 * 初始化各种硬件信息
	 */
	public void initInfo() {
		initCpuInfo();
		initGpuInfo();
		initStorageInfo();
		initScreenInfo();
		initNetworkInfo();
		initCameraInfo();
		initSystemInfo();
		// Shown last so a test can only be started once every group has been filled.
		btnSpeedTest.setVisibility(View.VISIBLE);// 初始化完成显示测速按钮
	}

	/**
	 * 初始化网络信息，手机相关和WIFI相关
	 */
	public void initNetworkInfo() {
		// A fresh instance here means the connection state is read at the moment the info is
		// collected.
		NetworkManager nm = new NetworkManager(this);
		if (nm.getNetworkType() == NetworkManager.NetworkType.NETWORK_TELEPHONE) {
			String[] str = nm.getTelephoneInfo();
			// Labels follow the array positions filled by getTelephoneInfo.
			setPhoneInfoItem("网络类型", str[0], networkLayout);
			setPhoneInfoItem("SIM卡序号", str[1], networkLayout);
			setPhoneInfoItem("国家代码", str[2], networkLayout);
			setPhoneInfoItem("网络状态", str[3], networkLayout);
			setPhoneInfoItem("网络IP", str[4], networkLayout);
		} else if (nm.getNetworkType() == NetworkManager.NetworkType.NETWORK_WIFI) {
			String[] str = nm.getWifiInfo();
			setPhoneInfoItem("网络类型", str[0], networkLayout);
			setPhoneInfoItem("SSID", str[1], networkLayout);
			setPhoneInfoItem("BSSID", str[2], networkLayout);
			setPhoneInfoItem("MAC地址", str[3], networkLayout);
			setPhoneInfoItem("IP地址", str[4], networkLayout);
		} else {
			// Neither Wi-Fi nor mobile is connected, so the group gets one row with no further
			// details.
			setPhoneInfoItem("网络类型", "当前网络不可用", networkLayout);
		}
		networkLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 初始化系统相关信息 包括：手机型号 ，IMEI号，系统版本号，固件版本，基带版本，软件版本号
	 */
	public void initSystemInfo() {
		// 手机型号
		setPhoneInfoItem("手机型号", Build.MANUFACTURER + " " + Build.MODEL,
				systemLayout);

		// IMEI号
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		setPhoneInfoItem("手机IMEI串号", tm.getDeviceId(), systemLayout);

		// Android版本
		setPhoneInfoItem("系统版本号", "Android " + Build.VERSION.RELEASE,
				systemLayout);
		setPhoneInfoItem("固件版本", Build.DISPLAY, systemLayout);

		// 基带版本
		String strRadioVersion = getRadioVersion();
		// The baseband row shows gsm.version.baseband; it is left out when the phone has none.
		if (strRadioVersion != null && strRadioVersion.length() != 0)
			setPhoneInfoItem("基带版本", strRadioVersion, systemLayout);

		// 软件版本
		try {
			// Flags 0 ask only for the basic package record, which holds versionName. If the
			// lookup throws, the row is skipped but the group is still shown.
			PackageInfo pi = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			setPhoneInfoItem(getResources().getString(R.string.app_name)
					+ "软件版本", pi.versionName, systemLayout);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		systemLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 获取基带版本号，失败时返回null
	 */
	public String getRadioVersion() {
		// Stays null if any reflective step throws, because the catch swallows every Exception;
		// initSystemInfo treats null and empty alike.
		String Version = null;
		try {
			// SystemProperties is hidden, so it is reached by reflection; get is static. The empty
			// second argument is the default when the key is unset.
			Class<?> clazz = Class.forName("android.os.SystemProperties");
			Method method = clazz.getMethod("get", String.class, String.class);
			Version = (String) method.invoke(null, "gsm.version.baseband", "");
		} catch (Exception ex) {
		}

		return Version;
	}

	/**
	 * 获取前后置摄像头最大拍照像素数
	 */
	public void initCameraInfo() {
		int Num = Camera.getNumberOfCameras();
		Log.i(TAG, "Num:" + Num);
		for (int i = 0; i < Num; i++) {
			Camera.CameraInfo ci = new Camera.CameraInfo();
			Camera.getCameraInfo(i, ci);
			// Each camera is opened to read its parameters and released at the end of the same
			// iteration, before the next one is opened.
			Camera camera = Camera.open(i);
			Camera.Parameters cp = camera.getParameters();
			List<Camera.Size> list = cp.getSupportedPictureSizes();
			// Pixel counts are in units of 10,000, rounded up. The first and last supported sizes
			// are both measured and the larger is kept, so the list may be sorted either way. For
			// example, 3264*2448 = 7,990,272, and 799.0272 rounds up to 800.
			int MaxPixes = (int) Math.ceil(list.get(0).height
					* list.get(0).width / 10000.0);
			int MinPixes = (int) Math.ceil(list.get(list.size() - 1).height
					* list.get(list.size() - 1).width / 10000.0);
			int Pixes = MaxPixes > MinPixes ? MaxPixes : MinPixes;
			// A camera facing neither back nor front adds no row but is still released.
			if (ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				setPhoneInfoItem("后置摄像头", Pixes + "万", cameraLayout);
			} else if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				setPhoneInfoItem("前置摄像头", Pixes + "万", cameraLayout);
			}
			camera.release();
		}
		// With no cameras the group stays hidden.
		if (Num != 0) {
			cameraLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 获取屏幕信息
	 */
	@SuppressWarnings("deprecation")
	public void initScreenInfo() {
		// 获取屏幕分辨率和密度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Width and height as reported for the default display, e.g. "720*1280".
		setPhoneInfoItem("屏幕分辨率", dm.widthPixels + "*" + dm.heightPixels,
				screenLayout);
		setPhoneInfoItem("屏幕密度", dm.densityDpi + " DPI", screenLayout);
		screenLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 获取存储信息
	 */
	public void initStorageInfo() {
		// RAM信息
		setPhoneInfoItem("RAM (可用/全部)", StorageManager.getAvailRam(this) + "/"
				+ StorageManager.getTotalRam() + "MB", storageLayout);
		// ROM信息
		int[] res = StorageManager.getRomInfo();
		// res[0] is the total and res[1] the available amount; the available value is printed
		// first, matching the label order.
		setPhoneInfoItem("ROM (可用/全部)", res[1] + "/" + res[0] + "MB", storageLayout);
		// SD信息
		res = StorageManager.getSDInfo();
		setPhoneInfoItem("SD (可用/全部)", res[1] + "/" + res[0] + "MB", storageLayout);

		storageLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 获取GPU信息（调用dumpsys SurfaceFlinger，需要root权限）
	 */
	public void initGpuInfo() {
		try {
			StringBuilder res = new StringBuilder();
			// The SurfaceFlinger dump is read through a root shell. A nonzero exit code or empty
			// output leaves the GPU group hidden.
			int ret_code = Api.runScriptAsRoot(this, "dumpsys SurfaceFlinger",
					res);
			if (ret_code == 0 && res.length() > 0) {
				Log.i(TAG, "dumpsys result length: " + res.length());
				// Takes the text from the first "GLES" to the next newline and splits it on
				// commas. "GLES: V, R, OpenGL ES 2.0" gives vendor "V", renderer "R" and version
				// "OpenGL ES 2.0". Any pieces after the third are ignored.
				int start = res.indexOf("GLES");
				if (start != -1) {
					int end = res.indexOf("\n", start);
					String s = res.substring(start, end);
					String[] strs = s.toString().split(",");
					if (strs.length > 0) {
						setPhoneInfoItem("GPU 供应商", strs[0].replace("GLES:", "")
								.trim(), gpuLayout);
					}
					if (strs.length > 1) {
						setPhoneInfoItem("GPU 渲染器", strs[1].trim(), gpuLayout);
					}
					if (strs.length > 2) {
						setPhoneInfoItem("GPU 版本(OpenGL)", strs[2].trim(),
								gpuLayout);
					}
					gpuLayout.setVisibility(View.VISIBLE);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取CPU信息，1.型号，2.核数,3.超频
	 */
	public void initCpuInfo() {
		// Only the first entry of getCpuInfo is used, as the model.
		setPhoneInfoItem("CPU 型号", CpuManager.getCpuInfo()[0], cpuLayout);
		setPhoneInfoItem("CPU 核心个数", String.valueOf(CpuManager.getNumCores()),
				cpuLayout);
		// An empty string means no frequency was found, and the row is left out. Otherwise the
		// value is divided by 1000 for MHz, e.g. "1512000" becomes 1512MHz.
		String s = CpuManager.getMaxCpuFreq();
		if (s.length() != 0) {
			setPhoneInfoItem("CPU 最大超频", (Integer.parseInt(s) / 1000)
					+ "MHz", cpuLayout);
		}
		cpuLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 设置phoneInfoItem
	 * 
	 * @param title
	 * @param value
	 * @param ll
	 */
	public void setPhoneInfoItem(String title, String value, LinearLayout ll) {
		// The row is inflated with no parent. addView then attaches it at the end of the group, so
		// rows appear in call order.
		View view = li.inflate(R.layout.phoneinfo_item, null);
		((TextView) view.findViewById(R.id.text1)).setText(title);
		((TextView) view.findViewById(R.id.text2)).setText(value);
		ll.addView(view);
	}

	@Override
	public void onClick(View v) {
		Toast.makeText(this, "系统开始测试，请稍候...", Toast.LENGTH_SHORT).show();
		// Disabled to block a second run until showSpeed enables it again.
		btnSpeedTest.setEnabled(false);

		// The progress bar is reset to zero and shown, so each test starts from an empty bar.
		setProgress(0);
		setProgressBarVisibility(true);

		SpeedTest st = new SpeedTest(this);
		st.start();
	}

	public void showSpeed(String s) {
		// After onBackPressed has cleared the button, no dialog is shown and nothing is
		// re-enabled.
		if (btnSpeedTest != null) {

			Dialog dg = new AlertDialog.Builder(this).setTitle("网络测速")
					.setMessage("网络平均下载速度：" + s + "kB/s").create();
			dg.show();
			btnSpeedTest.setEnabled(true);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Log.i(TAG, "finish");
		// The collection still pending would use the button set to null below.
		handler.removeCallbacks(runnable);
		// showSpeed tests this for null to skip its dialog once the user has left.
		btnSpeedTest = null;
		finish();
	}
}

package com.zendeza.android.wechatcleaner;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Hub of the chat-file cleaner: four tiles (images, videos, voice, favourites) that open
 * FileInfoActivity with their index, and a scan of the chat app's storage folder that saves the parent
 * directories of each category as wechat_direntList0..2.
 */
public class WechatCleanerActivity extends Activity implements View.OnClickListener {
	public static final int VIEW_COUNT = 4;
	public static final int SCAN_COUNT = 3;
	/** Titles by category index; 3 is the favourites. */
	public static String TEXT[] = { "图片", "视频", "语音", "收藏" };
	/** Labels by FileInfo.fileType: 0 audio, 1 image, 2 video. */
	public static final String FILE_TYPE[] = { "音频", "图像", "视频" };

	private static final int TILE_IDS[] = { R.id.tvWechat0, R.id.tvWechat1, R.id.tvWechat2, R.id.tvWechat3 };

	private SharedPreferences prefs;
	private TextView tvPathScan;
	private TextView tvFile[];
	private boolean bLevel, bAllScan;
	private ArrayList<String> fileList[];
	private Set<String> direntList[];

	public static File getWechatDir() {
		return new File(Environment.getExternalStorageDirectory(), "tencent/MicroMsg");
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.wechat_cleaner_main);
		Utils.setActionBar(this, getString(R.string.wechat_cleaner_title), 1);
		bLevel = Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
		prefs = getSharedPreferences("TaskManager", MODE_PRIVATE);
		tvPathScan = (TextView) findViewById(R.id.tvPathScan);
		((Button) findViewById(R.id.btnScan)).setOnClickListener(this);
		tvFile = new TextView[VIEW_COUNT];
		for (int i = 0; i < VIEW_COUNT; i++) {
			tvFile[i] = (TextView) findViewById(TILE_IDS[i]);
			tvFile[i].setOnClickListener(this);
		}
		fileList = new ArrayList[SCAN_COUNT];
		direntList = new HashSet[SCAN_COUNT];
		for (int i = 0; i < SCAN_COUNT; i++) {
			fileList[i] = new ArrayList<String>();
			if (bLevel)
				direntList[i] = new HashSet<String>(prefs.getStringSet("wechat_direntList" + i, new HashSet<String>()));
			else
				direntList[i] = PrefsStringHandler.getWechatStringSet(prefs, new HashSet<String>(), i);
			setTile(i, "目录:", direntList[i].size());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Set<String> favList;
		if (bLevel)
			favList = prefs.getStringSet("wechat_favList", new HashSet<String>());
		else
			favList = PrefsStringHandler.getWechatFavStringSet(prefs, new HashSet<String>());
		setTile(3, "文件:", favList.size());
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@SuppressWarnings("deprecation")
	private void setTile(int i, String what, int n) {
		tvFile[i].setText(Html.fromHtml(TEXT[i] + "<br /><font color='#9E9E9E'>" + what + n + "项</font>"));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnScan) {
			if (!bAllScan) {
				bAllScan = true;
				tvPathScan.setVisibility(View.VISIBLE);
				new ScanTask().execute();
			}
			return;
		}
		if (bAllScan)
			return;
		for (int i = 0; i < VIEW_COUNT; i++) {
			if (v.getId() == TILE_IDS[i]) {
				Intent intent = new Intent(this, FileInfoActivity.class);
				intent.putExtra("index", i);
				startActivity(intent);
			}
		}
	}

	/** Sorts one file into the list of its category by extension: 0 .jpg, 1 .mp4, 2 .mp3/.amr. */
	public static int categoryOf(String name) {
		String name_s = name.toLowerCase();
		if (name_s.endsWith(".jpg"))
			return 0;
		if (name_s.endsWith(".mp4"))
			return 1;
		if (name_s.endsWith(".mp3") || name_s.endsWith(".amr"))
			return 2;
		return -1;
	}

	private void findAllFiles(File file) {
		try {
			if (Utils.isSymlink(file))
				return;
		} catch (Exception e) {
			return;
		}
		if (file.isFile()) {
			int c = categoryOf(file.getName());
			if (c >= 0)
				fileList[c].add(file.getAbsolutePath());
			return;
		}
		handler.obtainMessage(1, file.getAbsolutePath()).sendToTarget();
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files)
				findAllFiles(f);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1)
				tvPathScan.setText((String) msg.obj);
		}
	};

	private void saveAllDirectory() {
		SharedPreferences.Editor edit = prefs.edit();
		for (int i = 0; i < SCAN_COUNT; i++) {
			direntList[i].clear();
			for (String filePath : fileList[i])
				direntList[i].add(new File(filePath).getParent());
			if (bLevel)
				edit.putStringSet("wechat_direntList" + i, direntList[i]);
			else
				PrefsStringHandler.putWechatStringSet(edit, direntList[i], i);
			setTile(i, "文件:", fileList[i].size());
		}
		edit.commit();
	}

	private class ScanTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			for (int i = 0; i < SCAN_COUNT; i++)
				fileList[i].clear();
			findAllFiles(getWechatDir());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			tvPathScan.setVisibility(View.GONE);
			saveAllDirectory();
			bAllScan = false;
			Toast.makeText(WechatCleanerActivity.this, "微信文件扫描结束！", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}

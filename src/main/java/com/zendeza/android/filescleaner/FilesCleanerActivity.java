/*
 * Scans external storage on a background task and sorts file paths into twelve categories: by
 * extension, by size over 40 MB, or by a user-set name fragment for the last three slots. When a
 * scan ends, the distinct parent directories of each category's files are saved to shared
 * preferences, and each label then shows the category's file count. On start, saved directory sets
 * and custom labels are restored and each label shows its directory count. Scan progress reaches
 * the UI through handler messages 1, 2 and 3, and bAllScan blocks new scans and category taps
 * until message 3 has saved.
 */
package com.zendeza.android.filescleaner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class FilesCleanerActivity extends Activity implements View.OnClickListener {
	/**
	 * Category count; indices VIEW_COUNT-3 to VIEW_COUNT-1 (9, 10, 11) are the custom slots.
	 */
	public static final int	VIEW_COUNT	= 12;
	/**
	 * Static and mutable: the custom entries are replaced by saved or user-entered labels, which
	 * the scan then matches against file names.
	 */
	public static String TEXT[] = { "音乐", "视频", "压缩", "DOC", "EXCEL", "PPT", "PDF", "文本", "大文件", "自定义1", "自定义2", "自定义3" };
	/**
	 * SELF_DEFINE[k] marks custom slot k (TEXT index k+9) as active; only active slots match
	 * during a scan.
	 */
	public static boolean SELF_DEFINE[] = new boolean[3];
	public static final String FILE_TYPE[] = { "音乐", "视频", "压缩", "DOC", "EXCEL", "PPT", "PDF", "文本", "其他" };

	/**
	 * Positions of the items in the custom-slot menu, compared against which in the dialog
	 * listener.
	 */
	public static final int MENU_OPEN = 0;
	public static final int MENU_SELF_DEFINE = 1;
	public static final int MENU_CANCEL = 2;

	private SharedPreferences		prefs;
	private Button btnScan;
	private TextView tvPathScan;
	private TextView tvFile[];
	/**
	 * Current recursion depth of FindAllFiles.
	 */
	private int recurseCount;
	/**
	 * bLevel selects native string sets over PrefsStringHandler; bAllScan is true while a scan is
	 * running.
	 */
	private boolean bLevel, bAllScan;

	/**
	 * fileList[i] holds the paths found for category i by the latest scan.
	 */
	private ArrayList<String> fileList[];
	/**
	 * direntList[i] holds the distinct directories for category i, persisted between runs.
	 */
	private Set<String> direntList[];

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.file_cleaner_main);

		Utils.setActionBar(this, getString(R.string.files_cleaner_title), 0);
		// On ICE_CREAM_SANDWICH and up, sets are stored natively; below that, they go through
		// PrefsStringHandler as joined strings.
		bLevel = Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
		prefs = getSharedPreferences("TaskManager", Activity.MODE_PRIVATE);
		btnScan = (Button) findViewById(R.id.btnScan);
		tvPathScan = (TextView) findViewById(R.id.tvPathScan);
		tvFile = new TextView[VIEW_COUNT];
		for (int i = 0; i < VIEW_COUNT; i++) {
			// Relies on tvFile0 onward having consecutive ids; onClick derives the index by the
			// same offset.
			tvFile[i] = (TextView) findViewById(R.id.tvFile0 + i);
			tvFile[i].setOnClickListener(this);
		}
		bAllScan = false;
		fileList = new ArrayList[VIEW_COUNT];
		for (int i = 0; i < VIEW_COUNT; i++) {
			fileList[i] = new ArrayList<String>();
		}
		direntList = new HashSet[VIEW_COUNT];
		// Must run before the labels are drawn so the custom labels come from preferences.
		fetchSelfDefineInfo();
		for (int i = 0; i < VIEW_COUNT; i++) {
			direntList[i] = new HashSet<String>();
			if (bLevel) {
				// copy, the set returned by SharedPreferences must not be modified
				direntList[i] = new HashSet<String>(prefs.getStringSet("direntList" + i, direntList[i]));
			} else {
				// The fresh empty set is filled by getStringSet and returned.
				direntList[i] = PrefsStringHandler.getStringSet(prefs, direntList[i], i);
			}
			tvFile[i].setText(Html.fromHtml(new StringBuilder().append(TEXT[i]).append("<br /><font color='#C6C6C6'>目录:")
					.append(direntList[i].size()).append("项</font>").toString()));
		}
		btnScan.setOnClickListener(this);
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnScan:
			// Ignores the button while a scan is running.
			if (!bAllScan) {
				bAllScan = true;
				tvPathScan.setVisibility(View.VISIBLE);
				new ScanTask().execute(new String());
			}
			break;
		default:
			// Category taps are ignored while a scan is filling the lists.
			if (bAllScan) {
				break;
			}
			final Intent intent = new Intent(this, FileInfoActivity.class);
			// For example, tvFile10 gives index 10.
			final int index = v.getId() - R.id.tvFile0;
			// Indices 0 to 8 open directly; 9 to 11 show the custom-slot menu.
			if (index < VIEW_COUNT - 3) {
				intent.putExtra("index", index);
				startActivity(intent);
			} else {
				// The title number counts slots from 1: index 9 gives 1, index 11 gives 3.
				Dialog dg = new AlertDialog.Builder(this).setTitle("自定义" + (index - (VIEW_COUNT - 3) + 1))
						.setItems(R.array.self_operation, new DialogInterface.OnClickListener() {
							@Override
							@SuppressLint("InflateParams")
							public void onClick(DialogInterface dialog, int which) {
								Dialog dg;
								Dialog alertDialog;
								switch (which) {
								case MENU_OPEN:
									intent.putExtra("index", index);
									startActivity(intent);
									break;
								case MENU_SELF_DEFINE:
									final View view = LayoutInflater.from(FilesCleanerActivity.this).inflate(R.layout.alert_dialog_self_file_define, null);
									dg = new AlertDialog.Builder(FilesCleanerActivity.this).setTitle("自定义文件").setView(view)
											.setPositiveButton("确定", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													EditText et = (EditText) view.findViewById(R.id.etChars);
													String selfStr = et.getText().toString();
													// Accepts 1 to 10 characters; otherwise a toast is
													// shown and the old label stays.
													if (selfStr.length() == 0 || selfStr.length() > 10) {
														inputError();
													} else {
														TEXT[index] = selfStr;
														direntList[index].clear();
														// Maps index 9..11 to slot 0..2.
														SELF_DEFINE[index - VIEW_COUNT + 3] = true;
														saveSelfDefineInfo(index);
														tvFile[index].setText(Html.fromHtml(new StringBuilder().append(TEXT[index])
																.append("<br /><font color='#C6C6C6'>目录:0项</font>").toString()));
													}
												}
											}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
												}
											}).create();
									dg.show();
									break;
								case MENU_CANCEL:
									alertDialog = new AlertDialog.Builder(FilesCleanerActivity.this).setTitle("确定取消？").setMessage("取消后该类型文件列表会消失！")
											.setPositiveButton("确定", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// Restores the default numbered label, as in the
													// dialog title.
													TEXT[index] = "自定义" + (index - (VIEW_COUNT - 3) + 1);
													direntList[index].clear();
													SELF_DEFINE[index - VIEW_COUNT + 3] = false;
													tvFile[index].setText(Html.fromHtml(new StringBuilder().append(TEXT[index])
															.append("<br /><font color='#C6C6C6'>目录:0项</font>").toString()));
													saveSelfDefineInfo(index);
												}
											}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
												}
											}).create();
									alertDialog.show();
									break;
								}
							}
						}).create();
				dg.show();
			}
			break;
		}
	}

	public void inputError() {
		Toast.makeText(this, "请输入1-10个字符，谢谢！", Toast.LENGTH_SHORT).show();
	}

	public void saveSelfDefineInfo(int index) {
		SharedPreferences.Editor edit = prefs.edit();
		// Keys are suffixed by slot 0..2; for index 9 the key is FCA_Self_Define0.
		edit.putBoolean("FCA_Self_Define" + (index - (VIEW_COUNT - 3)), SELF_DEFINE[index - VIEW_COUNT + 3]);
		edit.putString("FCA_Text" + (index - (VIEW_COUNT - 3)), TEXT[index]);
		edit.commit();
	}

	public void fetchSelfDefineInfo() {
		for (int index = 0; index < 3; index++) {
			// Current static values serve as defaults when nothing is saved.
			SELF_DEFINE[index] = prefs.getBoolean("FCA_Self_Define" + index, SELF_DEFINE[index]);
			TEXT[index + VIEW_COUNT - 3] = prefs.getString("FCA_Text" + index, TEXT[index + VIEW_COUNT - 3]);
		}
	}

	public void FindAllFiles(File file) {
		// The counter is the depth: it grows by one per nested call and drops by one after each
		// child returns. For example, the root is 1 and each of its subdirectories 2.
		recurseCount++;
		// Deeper than 10 levels the entry is skipped, and the caller's decrement still balances
		// this increment.
		if (recurseCount <= 10) {
			try {
				// Entries that the check reports as links, or on which it throws, are skipped and
				// not descended into.
				if (Utils.isSymlink(file))
					return;
			} catch (Exception e) {
				return;
			}

			if (file.isFile()) {
				String name_s = file.getName().toLowerCase();
				String filePath = file.getAbsolutePath();
				// Only the first matching extension applies, but the size and custom checks below
				// run independently, so a 50 MB movie.mp4 lands in both video (1) and big (8).
				if (name_s.endsWith(".mp3") || name_s.endsWith(".ogg")) {
					fileList[0].add(filePath);// music
				} else if (name_s.endsWith(".txt")) {
					fileList[7].add(filePath);// txt
				} else if (name_s.endsWith(".pdf")) {
					fileList[6].add(filePath);// pdf
				} else if (name_s.endsWith(".doc") || name_s.endsWith(".docx")) {
					fileList[3].add(filePath);// doc
				} else if (name_s.endsWith(".xls") || name_s.endsWith(".xlsx")) {
					fileList[4].add(filePath);// excel
				} else if (name_s.endsWith(".ppt") || name_s.endsWith(".pptx")) {
					fileList[5].add(filePath);// ppt
				} else if (name_s.endsWith(".avi") || name_s.endsWith(".mp4") || name_s.endsWith(".rm") || name_s.endsWith(".rmvb") || name_s.endsWith(".3gp")) {
					fileList[1].add(filePath);// video
				} else if (name_s.endsWith(".zip") || name_s.endsWith(".rar") || name_s.endsWith(".7z")) {
					fileList[2].add(filePath);// compress
				}

				// 40 * 1024 * 1024 = 41,943,040 bytes.
				if (file.length() > 40 * 1024 * 1024) {
					fileList[8].add(filePath);// big
				}
				for (int i = VIEW_COUNT - 3; i < VIEW_COUNT; i++) {
					// A substring match anywhere in the lowercased name; for example, label "Log"
					// matches "applog.txt".
					if (SELF_DEFINE[i - VIEW_COUNT + 3] && name_s.contains(TEXT[i].toLowerCase())) {
						fileList[i].add(filePath);// self define
					}
				}
			} else {
				// Sent from the worker thread; the handler shows each directory entered as it is
				// reached.
				final Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = file.getAbsolutePath();
				handler.sendMessage(msg);
				File[] files = file.listFiles();
				// listFiles returns null for unreadable directories; these and empty ones add
				// nothing.
				if (files != null && files.length > 0) {
					for (File subFile : files) {
						FindAllFiles(subFile);
						recurseCount--;
					}
				}
			}
		}
	}

	/**
	 * Created on the main thread. Message 1 shows a path, 2 hides it and schedules 3 one second
	 * later, and 3 announces the end, saves and allows the next scan.
	 */
	private Handler	handler	= new Handler() {
								@Override
								public void handleMessage(Message msg) {
									super.handleMessage(msg);
									switch (msg.what) {
									case 1:
										tvPathScan.setText((String) msg.obj);
										break;
									case 2:
										tvPathScan.setVisibility(View.GONE);
										handler.sendEmptyMessageDelayed(3, 1000);
										break;
									case 3:
										Toast.makeText(FilesCleanerActivity.this, "全盘扫描结束！", Toast.LENGTH_SHORT).show();
										saveAllDirectory();
										// A new scan may clear the lists only once they are saved.
										bAllScan = false;
										break;
									}
								}
							};

	/**
	 * Rebuilds each directory set from the scan results, one entry per distinct parent. Two files
	 * in the same folder give a single entry, while the label shows the file count.
	 */
	private void saveAllDirectory() {
		SharedPreferences.Editor edit = prefs.edit();
		for (int i = 0; i < VIEW_COUNT; i++) {
			Log.i("", i + ":" + fileList[i].size());
			direntList[i].clear();
			File file;
			for (String filePath : fileList[i]) {
				file = new File(filePath);
				direntList[i].add(file.getParent());
			}

			if (bLevel) {
				edit.putStringSet("direntList" + i, direntList[i]);
			} else {
				PrefsStringHandler.putStringSet(edit, direntList[i], i);
			}
			tvFile[i].setText(Html.fromHtml(new StringBuilder().append(TEXT[i]).append("<br /><font color='#C6C6C6'>文件:").append(fileList[i].size())
					.append("项</font>").toString()));
		}
		edit.commit();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	private class ScanTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			for (int i = 0; i < VIEW_COUNT; i++) {
				// Safe to clear here because bAllScan guarantees that the previous save in message
				// 3 has finished.
				fileList[i].clear();
			}
			// Starting at zero makes the storage root depth 1.
			recurseCount = 0;
			FindAllFiles(Environment.getExternalStorageDirectory());
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Begins the end sequence; the save happens one second later, on message 3.
			handler.sendEmptyMessage(2);
		}
	}

}

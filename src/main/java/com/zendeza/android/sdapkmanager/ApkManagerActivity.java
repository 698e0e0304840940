/*
 * Lists APK files on external storage and lets the user delete the checked ones or start a full
 * scan. On start it reads the saved directory list from preferences and builds the adapter on a
 * background thread. The adapter is a string set on API 14 and up, and a space-separated string
 * below. ScanTask walks storage with FindAllAPKFile and appends paths to fileList under its lock,
 * while the UI-thread handler shows progress and rebuilds the list from those paths. When a scan
 * ends, saveAllDirectory stores the parent directories of every APK found, so the next launch only
 * reads those directories.
 */
package com.zendeza.android.sdapkmanager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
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
 * SD卡APK管理类
 */
public class ApkManagerActivity extends Activity implements View.OnClickListener {
	/**
	 * Count of found files already reported to the UI. A refresh is sent whenever fileList grows
	 * more than five past it.
	 */
	private int counter;									// 计数器
	/**
	 * Current recursion depth of FindAllAPKFile.
	 */
	private int recurseCount;
	/**
	 * True while a full scan runs. It stops a second scan from starting and is reset in
	 * onPostExecute.
	 */
	private boolean bAllScan;
	private boolean bLevel;									// SDK版本是否不低于14
	private ListView lv;									// APK列表
	private TextView tvPathScan;							// 显示扫描目录信息
	private ApkManagerAdapter adapter = null;				// APK列表适配器
	private ImageView imgLoading;							// 加载视图
	private ArrayList<String> fileList;						// 文件列表
	private Set<String> direntList;							// 目录列表
	private String direntListString;						// 目录列表字符串
	private SharedPreferences prefs;
	private Animation rotateAnimation;
	private ScanTask scanTask;
	/**
	 * Runs on the UI thread. Code 0 attaches the adapter built by refresh, 1 shows the directory
	 * being scanned, 2 ends a full scan, and 3 refreshes the list mid-scan.
	 */
	private Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	            super.handleMessage(msg);
	            switch (msg.what) {
	            case 0:
	            	imgLoading.clearAnimation();
	            	lv.setVisibility(View.VISIBLE);
	            	imgLoading.setVisibility(View.GONE);
	        		lv.setAdapter(adapter);
	                break;
	            case 1:
	            	tvPathScan.setText((String) msg.obj);
	                break;
	            case 2:
	            	tvPathScan.setVisibility(View.GONE);
	                Toast.makeText(ApkManagerActivity.this,
	                        "全盘扫描结束！", Toast.LENGTH_LONG).show();
	                // The list is rebuilt from the final fileList before its directories are
	                // saved.
	                updateData();
	                saveAllDirectory();
	                break;
	            case 3:
	            	updateData();
	                break;
	            default:
	                    break;
	            }
	    }
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.apk_manager_main);
		Utils.setActionBar(this, getString(R.string.apk_manager_title), 0);
		prefs = getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
		fileList = new ArrayList<String>();
		direntList = new HashSet<String>();
		bAllScan = false;
		// Build.VERSION.SDK is a string, so it is parsed before comparing it with API level 14.
		bLevel = (Integer.valueOf(Build.VERSION.SDK)) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
		if (bLevel)
			direntList = new HashSet<String>(prefs.getStringSet("direntList", direntList));
		else
			direntListString = prefs.getString("direntListString", "");
		imgLoading = (ImageView)findViewById(R.id.imgLoading);
		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
		lv = (ListView)findViewById(R.id.listbody);
		Button btn = (Button)findViewById(R.id.btnDel);
		btn.setOnClickListener(this);
		btn = (Button)findViewById(R.id.btnScan);
		btn.setOnClickListener(this);
		tvPathScan = (TextView)findViewById(R.id.tvPathScan);
		refresh();
    }
    
    protected void onResume() {
    	super.onResume();
    	MobclickAgent.onResume(this);
    }
    
    protected void onPause() {
    	super.onPause();
    	MobclickAgent.onPause(this);
    }
    
    @Override
    public void onClick(View v) {
    	switch(v.getId()) {
    	case R.id.btnScan:
			if (!bAllScan) {
				bAllScan = true;
				// The list is emptied before scanning, so the scan results replace the old ones
				// rather than adding to them.
				fileList.clear();
				tvPathScan.setVisibility(View.VISIBLE);
				scanTask = new ScanTask();
				scanTask.execute(new String());
			}
			break;
		case R.id.btnDel:
			if (adapter != null) {
				// Deleted entries are collected first and removed after the loop, since removing
				// from list during the for-each would throw ConcurrentModificationException. Only
				// files whose delete succeeds leave the list.
				boolean bDelete = false;
				ArrayList<ApkInfo> list = adapter.getData();
				ArrayList<ApkInfo> delList = new ArrayList<ApkInfo>();
				for (ApkInfo apkInfo : list) {
					if (apkInfo != null && apkInfo.isChecked) {
						File file = new File(apkInfo.filePath);
						if (file != null && file.exists() && file.delete()) {
							delList.add(apkInfo);
							bDelete = true;
						}
					}
				}
				if (bDelete) {
					for (ApkInfo apkInfo : delList) {
						list.remove(apkInfo);
					}
					adapter.notifyDataSetChanged();
				}
			}
			break;
		}
    }
    
    protected void onDestroy() {
		super.onDestroy();
		// Cancelling sets isCancelled, which makes every pending FindAllAPKFile call return at
		// once.
		if (scanTask != null)
			scanTask.cancel(true);
	}
	
	private class ScanTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			// Both counters start from zero on each scan, matching the cleared fileList.
			counter = 0;
			recurseCount = 0;
			FindAllAPKFile(Environment.getExternalStorageDirectory());
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
            handler.sendEmptyMessage(2);
            // The flag is cleared only after the finish message is queued, so a new scan can start
            // from then on.
            bAllScan = false;
		}
	}
	
	/**
	 * recurseCount is the depth: it rises by one per call and drops by one after each child
	 * returns. Files more than 10 levels deep are skipped. Once the scan is cancelled (the screen
	 * is destroyed), every call returns at once.
	 */
	public void FindAllAPKFile(File file) {
		// The root storage directory runs at depth 1 and its direct children at depth 2. Early
		// returns do not decrement the counter; the parent loop does that after each child
		// returns.
		recurseCount++;
		if (recurseCount > 10 || scanTask.isCancelled()) {
			return;
		}
    	if (file.isFile()) {
    		if (file.getName().toLowerCase().endsWith(".apk")) {
                String apk_path = file.getAbsolutePath();
                // The UI thread copies the list in updateData while the scan adds to it.
                synchronized (fileList) {
                	fileList.add(apk_path);
                }
                // For example, with counter 0 the sixth APK makes the size 6, which exceeds 5.
                // That sends a refresh and sets counter to 5; the next refresh comes at 11.
                if (fileList.size() > counter + 5) {
                	handler.sendEmptyMessage(3);
                	counter += 5;
                }
                return;
            }
    	} else {
    		// Every directory visited posts its path for display, before its children are listed.
    		Message msg = handler.obtainMessage();
            msg.what = 1;
            msg.obj = file.getAbsolutePath();
            handler.sendMessage(msg);
    		File[] files = file.listFiles();
    		// listFiles returns null for unreadable directories, so those are skipped together
    		// with empty ones.
    		if (files == null || files.length <= 0) {
    			return;
    		}
 	        for (File subFile : files) {
	        	FindAllAPKFile(subFile);
	        	recurseCount--;
	        }
		}
    }
    
    public void refresh() {
    	lv.setVisibility(View.GONE);
    	imgLoading.startAnimation(rotateAnimation);
    	imgLoading.setVisibility(View.VISIBLE);
    	// Building the adapter parses every APK through the package manager, so it runs off the UI
    	// thread. Message 0 then attaches the result on the UI thread.
    	Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				if (bLevel)
					adapter = new ApkManagerAdapter(ApkManagerActivity.this, direntList);
				else
					adapter = new ApkManagerAdapter(ApkManagerActivity.this, direntListString);
				handler.sendEmptyMessage(0);
			}
		});
    	t.start();
    }
    
    @SuppressWarnings("unchecked")
    public void updateData() {
		if (adapter != null) {
			ArrayList<ApkInfo> list = adapter.getData();
			list.clear();
			ArrayList<String> fileListCopy;
			// Cloning under the lock takes a snapshot, so the scan thread can keep adding while
			// the copy is parsed.
			synchronized (fileList) {
				fileListCopy = (ArrayList<String>) fileList.clone();
			}
			for (String filePath : fileListCopy) {
				ApkInfo apkInfo = new ApkInfo(filePath, this);
	            if (apkInfo.label != null)
	                list.add(apkInfo);
			}
			adapter.sortList();
			adapter.notifyDataSetChanged();
		}
    }
    
    public void saveAllDirectory() {
    	SharedPreferences.Editor edit = prefs.edit();
    	if (bLevel) {
    		// Rebuilt from scratch so that only directories that held APKs in this scan are kept.
    		direntList.clear();
    		for (String filePath : fileList) {
    			File file = new File(filePath);
    			String dirent = file.getParent();
    			if (!direntList.contains(dirent)) {
    				direntList.add(dirent);
    			}
    		}
    		edit.putStringSet("direntList", direntList);
    	} else {
    		direntListString = "";
    		for (String filePath : fileList) {
    			File file = new File(filePath);
    			String dirent = file.getParent();
    			// Whole entries are matched, each followed by its space.
    			if (!(" " + direntListString).contains(" " + dirent + " "))
    				direntListString += dirent + " ";
    		}
    		edit.putString("direntListString", direntListString);
    	}
    	// commit writes the preferences synchronously before returning.
    	edit.commit();
    }
	
	public void onBackPressed() {
		super.onBackPressed();
		finish();
       	overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}

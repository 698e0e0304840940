/*
 * Shows the files of one category, or the user's favourite files, in a list where they can be
 * checked, sorted and deleted. onCreate reads the category's directory set and the favourites set
 * from the "TaskManager" preferences. refresh then builds a FileInfoAdapter on a background thread
 * and sends message 0, so the handler attaches the adapter and shows the total size on the main
 * thread. Clicks on the check-all button, the delete button and the three sort rows of the popup
 * menu all act on the adapter's list and then ask it to redraw. The "index" extra picks the
 * category, and 3 switches to favourites mode, where deleting a file also removes its path from
 * the favourites set and saves it.
 */
package com.zendeza.android.wechatcleaner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class FileInfoActivity extends Activity implements View.OnClickListener {

	private ListView lv;
	private Button btnCheckAll;
	private LinearLayout llMenu1, llMenu2, llMenu3;

	private FileInfoAdapter adapter;
	private PopupWindow popup;
	private Set<String> favList;
	private Set<String> direntList;
	private int densityDpi;
	private int index;
	private boolean bFav;
	private boolean bAllFilesChecked;

	private ImageView imgLoading;
	private Animation rotateAnimation;

	/**
	 * Runs on the main thread. Message 0 is sent by refresh once the adapter is built; it stops
	 * the spinner, swaps it for the list and toasts the adapter's totalSize.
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
				Toast.makeText(
						FileInfoActivity.this,
						"文件总大小： "
								+ Utils.getFileLengthByLength(adapter.getTotalSize()),
						Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}
	};

	/*
	 * 初始化PopupWindow
	 */
	@SuppressLint("InflateParams")
	public void initPopupView() {
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.menu_view, null);
		popup = Utils.initPopupWindow(this, contentView, R.drawable.home_tips_bg);
		Utils.setActionBarMore(this, popup);

		TextView tvMenu1 = (TextView) contentView.findViewById(R.id.tvMenu1);
		tvMenu1.setText("名称排序");
		TextView tvMenu2 = (TextView) contentView.findViewById(R.id.tvMenu2);
		tvMenu2.setText("时间排序");
		TextView tvMenu3 = (TextView) contentView.findViewById(R.id.tvMenu3);
		tvMenu3.setText("大小排序");

		// The three menu rows are the name, time and size sort choices, and their clicks reach
		// onClick because this activity is their listener.
		llMenu1 = (LinearLayout) contentView.findViewById(R.id.llMenu1);
		llMenu1.setOnClickListener(this);

		llMenu2 = (LinearLayout) contentView.findViewById(R.id.llMenu2);
		llMenu2.setVisibility(View.VISIBLE);
		llMenu2.setOnClickListener(this);

		llMenu3 = (LinearLayout) contentView.findViewById(R.id.llMenu3);
		llMenu3.setVisibility(View.VISIBLE);
		llMenu3.setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Index 3 means the favourites view. Any other index is a category whose directories are
		// read from preferences under a key ending in that index, e.g. "wechat_direntList0" on API
		// 14 and above.
		index = getIntent().getIntExtra("index", 0);
		if (index == 3)
			bFav = true;
		else
			bFav = false;

		setContentView(R.layout.file_info_main);
		Utils.setActionBar(this, WechatCleanerActivity.TEXT[index], 1);
		initPopupView();
		bAllFilesChecked = false;

		SharedPreferences sp = getSharedPreferences("TaskManager", MODE_PRIVATE);
		int nCurrentAPIVersion = Integer.valueOf(Build.VERSION.SDK);

		if (!bFav) {
			direntList = new HashSet<String>();
			// Below API 14, preferences have no string-set support, so the same set is read from a
			// colon-joined string through PrefsStringHandler.
			if (nCurrentAPIVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				direntList = sp.getStringSet("wechat_direntList" + index,
						direntList);
			else
				direntList = PrefsStringHandler.getWechatStringSet(sp,
						direntList, index);
		}

		lv = (ListView) findViewById(R.id.listbody);
		Button btnDel = (Button) findViewById(R.id.btnDel);
		btnDel.setOnClickListener(this);
		btnCheckAll = (Button) findViewById(R.id.files_checkbox);
		btnCheckAll.setOnClickListener(this);

		imgLoading = (ImageView) findViewById(R.id.imgLoading);
		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);

		// densityDpi falls back to 240 when unset. refresh passes densityDpi * 80 / 240 as the
		// thumbnail size, so 240 gives 80 and 480 gives 160.
		densityDpi = sp.getInt("densityDpi", 240);
		favList = new HashSet<String>();
		// Wrapping the result in a new HashSet means later add and remove calls change this copy,
		// not the set the preferences returned.
		if (nCurrentAPIVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			favList = new HashSet<String>(sp.getStringSet("wechat_favList", favList));
		else
			favList = PrefsStringHandler.getWechatFavStringSet(sp, favList);

		refresh();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// for Umeng
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// for Umeng
		MobclickAgent.onPause(this);
	}

	/**
	 * Hides the list and starts the spinner before the scan. On the first call the adapter field
	 * stays null until the thread has built it, which onClick checks.
	 */
	public void refresh() {
		lv.setVisibility(View.GONE);
		imgLoading.startAnimation(rotateAnimation);
		imgLoading.setVisibility(View.VISIBLE);

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				adapter = new FileInfoAdapter(FileInfoActivity.this,
						direntList, favList, index, densityDpi * 80 / 240);
				handler.sendEmptyMessage(0);
			}
		});
		t.start();
	}

	@Override
	public void onClick(View v) {
		// Clicks that arrive before the background build has set adapter are ignored.
		if (adapter == null)
			return;

		switch (v.getId()) {
		case R.id.files_checkbox:
			// Toggles one shared check state and copies it onto every row, which overrides any
			// checks made one row at a time.
			bAllFilesChecked = !bAllFilesChecked;
			if (!bAllFilesChecked)
				btnCheckAll
						.setBackgroundResource(R.drawable.dx_checkbox_off);
			else
				btnCheckAll.setBackgroundResource(R.drawable.dx_checkbox_on);
			ArrayList<FileInfo> list = adapter.getData();
			for (FileInfo fileInfo : list) {
				fileInfo.isChecked = bAllFilesChecked;
			}
			adapter.notifyDataSetChanged();
			break;
		case R.id.btnDel:
			// With check-all on, deletion waits for the confirm button. Otherwise the checked
			// files are deleted at once and the boolean result is not used.
			if (bAllFilesChecked) {
				Dialog dg = new AlertDialog.Builder(this).setTitle("删除警告")
						.setMessage("所有文件即将删除（谨慎操作，不可恢复），请再次确认！")
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						})
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The completion toast appears only when no checked file failed to
								// delete.
								if (deleteFiles())
									Toast.makeText(FileInfoActivity.this,
											"所有文件清理完毕！",
											Toast.LENGTH_SHORT).show();
							}
						}).create();
				dg.show();
			} else
				deleteFiles();
			break;
		case R.id.llMenu1:
			popup.dismiss();
			adapter.sortListByName();
			adapter.notifyDataSetChanged();
			break;
		case R.id.llMenu2:
			popup.dismiss();
			adapter.sortListByTime();
			adapter.notifyDataSetChanged();
			break;
		case R.id.llMenu3:
			popup.dismiss();
			adapter.sortListBySize();
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	/**
	 * Outside the favourites view, checked files that are in favList are skipped and the user is
	 * told, so favourites can only be deleted from the favourites view. Returns false when a
	 * checked file could not be deleted.
	 */
	private boolean deleteFiles() {
		boolean bDelete = false;
		boolean bHavFav = false;
		boolean bFailed = false;
		ArrayList<FileInfo> list = adapter.getData();
		ArrayList<FileInfo> delList = new ArrayList<FileInfo>();
		for (FileInfo fileInfo : list) {
			if (fileInfo == null || !fileInfo.isChecked)
				continue;
			if (!bFav && favList.contains(fileInfo.filePath)) {
				bHavFav = true;
				continue;
			}

			File file = new File(fileInfo.filePath);
			// Only files that still exist are collected. A file that cannot be deleted keeps its
			// row.
			if (file != null && file.exists()) {
				if (!file.delete()) {
					bFailed = true;
					continue;
				}
				delList.add(fileInfo);
				bDelete = true;
			}
		}

		if (bDelete) {
			// Rows are removed after the scan loop, because removing from list inside the for-each
			// over it would throw ConcurrentModificationException.
			for (FileInfo fileInfo : delList) {
				list.remove(fileInfo);
				if (bFav)
					favList.remove(fileInfo.filePath);
			}
			adapter.notifyDataSetChanged();
			// Only the favourites view changes favList here, so only that view saves it.
			if (bFav)
				adapter.saveFavList();
		}

		if (bHavFav)
			Toast.makeText(this, "已收藏文件须在收藏中删除，谢谢！",
					Toast.LENGTH_SHORT).show();
		return !bFailed;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Plays the slide-to-the-right exit animation for this screen.
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}

/*
 * Shows the files of one category, chosen by the "index" extra, and lets the user sort, check and
 * delete them. onCreate loads that category's saved directory set from preferences. refresh then
 * builds a FileInfoAdapter on a background thread, which scans those directories, and posts
 * message 0 so the handler attaches the adapter on the UI thread. Clicks do nothing until that
 * adapter exists. After that, the popup menu re-sorts the adapter's list in place, the select-all
 * button flips every entry's flag, and delete removes checked files from disk and from the list.
 */
package com.zendeza.android.filescleaner;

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

public class FileInfoActivity extends Activity implements View.OnClickListener{
	private Set<String> direntList;
	private ListView lv;
	private Animation rotateAnimation;
	private ImageView imgLoading;
	private FileInfoAdapter adapter;
	private Button btnCheckAll;
	
	/**
	 * Tracks the select-all button only, and decides whether delete asks for confirmation first.
	 * Checking rows one by one does not change it.
	 */
	private boolean bAllFilesChecked;
	
	private PopupWindow popup;
	private LinearLayout llMenu1;
	private LinearLayout llMenu2;
	private LinearLayout llMenu3;

	/**
	 * Category number from the intent, default 0. It picks the title from
	 * FilesCleanerActivity.TEXT, the preference key suffix and the adapter's match rule.
	 */
	private int index;

	/**
	 * Builds the sort popup. Its three rows all route to onClick, where they map to sorting by
	 * name, time and size.
	 */
	public void initPopupView(){		
		View sub_view = LayoutInflater.from(this).inflate(R.layout.menu_view, null);
		popup = Utils.initPopupWindow(this, sub_view, R.drawable.home_tips_bg_green);
		Utils.setActionBarMore(this,popup);
		
		((TextView)sub_view.findViewById(R.id.tvMenu1)).setText("名称排序");
		((TextView)sub_view.findViewById(R.id.tvMenu2)).setText("时间排序");
		((TextView)sub_view.findViewById(R.id.tvMenu3)).setText("大小排序");
		
		llMenu1 = (LinearLayout) sub_view.findViewById(R.id.llMenu1);
		llMenu1.setOnClickListener(this);
		
		llMenu2 = (LinearLayout) sub_view.findViewById(R.id.llMenu2);
		llMenu2.setVisibility(View.VISIBLE);
		llMenu2.setOnClickListener(this);
		
		llMenu3 = (LinearLayout) sub_view.findViewById(R.id.llMenu3);
		llMenu3.setVisibility(View.VISIBLE);
		llMenu3.setOnClickListener(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        index = getIntent().getIntExtra("index", 0);
        setContentView(R.layout.file_info_main);
        Utils.setActionBar(this, FilesCleanerActivity.TEXT[index], 0);
        initPopupView();

        bAllFilesChecked = false;
        
        SharedPreferences mPreferences = this.getSharedPreferences("TaskManager",
				MODE_PRIVATE);
        
        direntList = new HashSet<String>();
        // Build.VERSION.SDK is the API level as a string. At level 14 and up the set is read with
        // getStringSet under "direntList" plus the index, which returns the empty set when nothing
        // is stored.
        if(Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
        	direntList = mPreferences.getStringSet("direntList" + index, direntList);
    	}
    	else{
    		direntList = PrefsStringHandler.getStringSet(mPreferences, direntList, index);
    	}
        
        lv = (ListView) findViewById(R.id.listbody);
        
        Button btnDel = (Button) findViewById(R.id.btnDel);
        btnDel.setOnClickListener(this);
        
        btnCheckAll = (Button) findViewById(R.id.files_checkbox);
        btnCheckAll.setOnClickListener(this);
        
        imgLoading = (ImageView) findViewById(R.id.imgLoading);
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        
        refresh();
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
    /**
     * Hides the list and shows the spinning image, then builds the adapter off the UI thread,
     * because its constructor lists every saved directory. The worker thread writes the adapter
     * field, and the handler reads it after message 0.
     */
    public void refresh(){
    	lv.setVisibility(View.GONE);
    	imgLoading.startAnimation(rotateAnimation);
    	imgLoading.setVisibility(View.VISIBLE);

		Thread t = new Thread(new Runnable() {
			public void run() {
				adapter = new FileInfoAdapter(FileInfoActivity.this, direntList, index);
				handler.sendEmptyMessage(0);
			}
		});
		
		t.start();
    }
    /**
     * Created during activity construction, so it runs on the UI thread. Message 0 swaps the
     * spinner for the list and attaches the freshly built adapter.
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

			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Until the background scan finishes, adapter is null, so every button and menu click is
		// dropped.
		if(adapter == null)
			return;
		switch(v.getId()){
		case R.id.btnDel:
			{
				// Confirmation is asked only after select-all. Otherwise checked files are deleted
				// at once. The success toast appears only when no deletion failed.
				if(bAllFilesChecked){
					Dialog dg = new AlertDialog.Builder(FileInfoActivity.this)
					.setTitle("删除警告")
					.setMessage("所有文件即将删除（谨慎操作，不可恢复），请再次确认！")
					.setNegativeButton("取消",new android.content.DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setPositiveButton("确定",new android.content.DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(deleteFiles())
								Toast.makeText(FileInfoActivity.this, "所有文件清理完毕！", Toast.LENGTH_SHORT).show();
						}
					}).create();
			   dg.show();
				}
			else{
				deleteFiles();
			}
			}
			break;
		case R.id.files_checkbox:
			{
				// Each press flips the state and copies it to every entry, so rows checked one by
				// one are overwritten.
				bAllFilesChecked = !bAllFilesChecked;
				if(!bAllFilesChecked)
				{
					btnCheckAll.setBackgroundResource(R.drawable.dx_checkbox_off);
				}
				else{
					btnCheckAll.setBackgroundResource(R.drawable.dx_checkbox_on);
				}
				ArrayList<FileInfo> list = adapter.getData();
				for(final FileInfo fileInfo:list){
					fileInfo.isChecked = bAllFilesChecked;
				}
				adapter.notifyDataSetChanged();
			}
			break;
		case R.id.llMenu1:
			// Each sort reorders the adapter's list in place, and notifyDataSetChanged redraws the
			// rows in the new order.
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
		}
	}
	/**
	 * Deletes checked files that still exist on disk, then drops the deleted entries from the shown
	 * list. A file that cannot be deleted stays listed, and false is returned.
	 */
	private boolean deleteFiles(){
		boolean bDelete = false;
		boolean bFailed = false;
		
		ArrayList<FileInfo> list = adapter.getData();
		// Deleted entries are collected first and removed after the loop, because removing from
		// list inside its own for-each would throw ConcurrentModificationException.
		ArrayList<FileInfo> delList = new ArrayList<FileInfo>();
		for(final FileInfo fileInfo:list){
			if(fileInfo != null && fileInfo.isChecked){
    			File file = new File(fileInfo.filePath);
    			// A checked file already gone from disk counts as neither deleted nor failed, so
    			// it stays listed.
    			if(file != null && file.exists()){
    				if(!file.delete()){
    					bFailed = true;
    					continue;
    				}
    				delList.add(fileInfo);
    				bDelete = true;
    			}
    		}
		}
		// Example: three checked files where one delete fails. Two rows vanish, the list is
		// redrawn, and false is returned.
		if(bDelete){
			for(final FileInfo fileInfo:delList){
				list.remove(fileInfo);
			}
			adapter.notifyDataSetChanged();
		}
		return !bFailed;
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Plays the slide-out transition while leaving the screen.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}

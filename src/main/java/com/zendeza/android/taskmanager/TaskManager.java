/*
 * Lists running processes and lets the user hide or show those in Utils.unkill_list. refresh hides
 * the list, spins a loading image and starts a worker thread that builds a ProcessInfo and runs
 * getRunningProcess. That method gathers rows through DetailProcess below API 21 or through
 * Utils.getAndroidProcess otherwise, stores them in list or aeList, creates the adapter on first
 * use and posts a code to mHandler. On the main thread, the handler restores the list view and
 * either attaches the adapter (code 0) or pushes the stored list into it (codes 1 and 2). The
 * show-unkill flag is read from preferences in onCreate and written back in onDestroy.
 */
package com.zendeza.android.taskmanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zendeza.android.onekeyclean.tools.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TaskManager extends Activity{
	
	/**
	 * Must be set in onCreate before refresh, because the worker builds ProcessInfo from it.
	 */
	public ActivityManager am=null;
	private PopupWindow popup;
	/**
	 * Replaced by the worker thread on each refresh.
	 */
	private ProcessInfo pinfo = null;
	private PackagesInfo packageinfo = null;
	/**
	 * When false, packages in Utils.unkill_list are skipped in both data paths.
	 */
	private boolean isShowUnkillList;
	
	private TextView tvMenu1;
	private Animation rotateAnim;
	private ImageView imgLoading;
	private TaskListAdapters.ProcessListAdapter adapter;
	/**
	 * list and aeList are written on the worker thread and read by mHandler after the matching
	 * message is posted.
	 */
	private ArrayList<DetailProcess> list;
	private ArrayList<AppEntity> aeList;
	
	@SuppressLint("InflateParams")
	public void initPopupView() {
		SharedPreferences settings = getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
		
		View sub_view = LayoutInflater.from(this).inflate(R.layout.menu_view,null);
		tvMenu1 = (TextView)sub_view.findViewById(R.id.tvMenu1);
	
		popup = Utils.initPopupWindow(this, sub_view, R.drawable.home_tips_bg_green);
		
		//菜单按钮监听事件
    	ImageButton ib = (ImageButton)findViewById(R.id.right_top_imagebutton);
    	ib.setVisibility(View.VISIBLE);
    	ib.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button toggles the popup. The menu label is set just before showing, so it
				// names what the next tap on it will do to the current flag.
				if (popup != null) {
					if (!popup.isShowing()) {
						if (isShowUnkillList)
							tvMenu1.setText(getResources().getString(R.string.menu_hide_unkill));
						else
							tvMenu1.setText(getResources().getString(R.string.menu_show_unkill));
						// Scales a 20-pixel vertical offset by the stored densityDpi relative to
						// 240: 240 gives 20 and 480 gives 40. A missing key falls back to 240,
						// which gives 20.
						popup.showAsDropDown(findViewById(R.id.right_top_imagebutton), 0, settings.getInt("densityDpi", 240)*20/240);
					}else
						popup.dismiss();
				}
			}
		});
    	
    	
    	LinearLayout llMenu1 = (LinearLayout)sub_view.findViewById(R.id.llMenu1);
		llMenu1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Filtering happens while rows are gathered, not in the adapter, so flipping the
				// flag requires a full refresh.
				isShowUnkillList = !isShowUnkillList;
				refresh();
				popup.dismiss();
			}
		});
	}
		
	/**
	 * Created during field initialisation on the main thread, so handleMessage runs there. This is
	 * where the adapter is attached and where later data reaches it.
	 */
	private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Each message first undoes the loading state that refresh set up.
            imgLoading.setVisibility(View.GONE);
            getListView().setVisibility(View.VISIBLE);
            imgLoading.clearAnimation();
            switch (msg.what)
            {
            // Code 0 follows the first fetch, when the worker has just created the adapter with
            // its data already inside.
            case 0:
                getListView().setAdapter(adapter);
                break;
            case 1:
                adapter.updateList(list);
                break;
                
            case 2:
            	adapter.updateAEList(aeList);
            break;
            }
        }
    };
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.main);
		Utils.setActionBar(this, getResources().getString(R.string.process_info_title), 0);
		initPopupView();
		
		// imgLoading and rotateAnim must be set before refresh, which uses both.
		imgLoading=(ImageView)findViewById(R.id.imgLoading);
		rotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		
		// 进程信息
		am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		packageinfo=new PackagesInfo(this);

		SharedPreferences uiState = getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
		// Defaults to showing unkill-list entries when nothing is stored yet.
		isShowUnkillList = uiState.getBoolean("isShowUnkillList", true);
		
		packageinfo=new PackagesInfo(TaskManager.this);
		refresh();
	}
	
    protected void onPause() {
    	super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {	
		// commit writes synchronously, so the flag is stored before the activity is torn down.
		SharedPreferences uiState = getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = uiState.edit();
		editor.putBoolean("isShowUnkillList", isShowUnkillList);
	    editor.commit();
		
		super.onDestroy();
	}
	
	private ListView getListView() {
        // Looks the view up on each call instead of caching it.
        return (ListView) findViewById(R.id.listbody);
    }
	
	public void refresh() {
		getListView().setVisibility(View.GONE);
		imgLoading.startAnimation(rotateAnim);
        imgLoading.setVisibility(View.VISIBLE);
    	// Process gathering runs off the main thread, and its results reach the UI through
    	// mHandler messages.
    	Thread t = new Thread(new Runnable() {
            public void run()
            {
                // A new ProcessInfo is built per refresh before getRunningProcess reads it through
                // fetchPsRow.
                pinfo=new ProcessInfo(am);
                getRunningProcess();
            }
        });

        t.start();
	}
	
	public ProcessInfo getProcessInfo() {
		return pinfo;
	}
    
    public PackagesInfo getPackageInfo() {
    	return packageinfo;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    protected void onResume() {
    	super.onResume();
		MobclickAgent.onResume(this);
	}  

     /**
      * Runs on the worker thread; synchronized so two refreshes run one after the other.
      */
     public synchronized void getRunningProcess(){
    	 
    	 // Below API 21 the rows come from getRunningAppProcesses; on 21 and above they come from
    	 // Utils.getAndroidProcess.
    	 if(Build.VERSION.SDK_INT<21){
    		
    		List<RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            // Each call fills a new list and hands it to the field only when it is complete, so
            // the main thread's copy in message 1 never meets a list being cleared or filled.
            ArrayList<DetailProcess> list = new ArrayList<DetailProcess>();
             
             for (final RunningAppProcessInfo ti : runningProcesses) {
            	 // Skips the system process, the phone process and this app itself, so none of
            	 // them appears in the list.
            	 if (ti.processName.equals("system")) {
        				continue;
        			}
        			if (ti.processName.equals("com.android.phone")) {
        				continue;
        			}
        			if (ti.processName.equals(getPackageName())) {
        				continue;
        			}
        		
        			if (isShowUnkillList == false) {
        				if (Utils.unkill_list.contains(ti.processName)) {
                     	
        					continue;
        				}
        			}
        			// Each DetailProcess is filled from packageinfo and pinfo, and only those that
        			// isGoodProcess accepts are kept.
        			final DetailProcess dp = new DetailProcess(TaskManager.this, ti);
                     dp.fetchApplicationInfo(packageinfo);
               
                     dp.fetchPackageInfo();
                     dp.fetchPsRow(pinfo);
                   
                     
                     if (dp.isGoodProcess()) {
                         list.add(dp);
                     }
             }
            if(list.isEmpty()==false)
            try {
            	// Sorting uses DetailProcess's natural ordering. If it throws, the list keeps the
            	// order that getRunningAppProcesses returned.
            	Collections.sort(list);
            }catch(Exception e) {}
            this.list = list;
             
            // 传送消息
            if (adapter == null) {
                // On the first run the adapter is built here with the data, so message 0 only
                // attaches it. Later runs send 1, and the handler rebuilds the rows from
                // this.list.
                adapter = new TaskListAdapters.ProcessListAdapter(TaskManager.this, list);
                mHandler.sendEmptyMessage(0);
            } else {
                mHandler.sendEmptyMessage(1);
            }
    	 }
    	
    	else{
    		
    		ArrayList<AppEntity> curAeList = Utils.getAndroidProcess(this, true);
    		// The same unkill-list filter as the older path applies; no other process is skipped
    		// here.
    		aeList = new ArrayList<AppEntity>();
    		for (final AppEntity ae: curAeList) {
    			if (isShowUnkillList == false) {
    				if (Utils.unkill_list.contains(ae.getPackageName())) {
    					continue;
    				}
    			}
    			aeList.add(ae);
    		}
    		if (adapter == null) {
    			adapter = new TaskListAdapters.ProcessListAdapter(aeList,TaskManager.this);
    			mHandler.sendEmptyMessage(0);
    		} else {
    			// Message 2 makes the handler copy aeList into the existing adapter.
    			mHandler.sendEmptyMessage(2);
    		}
    	}
     }

     public void onBackPressed() {
  	   super.onBackPressed();
  	   finish();
  	   // Replaces the default exit transition with a slide; it is called right after finish so it
  	   // applies to this close.
  	   overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
  	}
}

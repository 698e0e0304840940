package com.zendeza.android.applock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 隐私锁应用列表界面
 */
public class AppPrivacyLockActivity extends Activity implements View.OnClickListener{
	private Button btnDel;
	private Button btnAppLock;
	private ListView lv;
	private AppLockAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.app_privacy_lock_main);
		Utils.setActionBar(AppPrivacyLockActivity.this, getString(R.string.app_lock_title), 0);
		btnAppLock = (Button) findViewById(R.id.btnLock);
		btnAppLock.setOnClickListener(this);
	    btnDel = (Button) findViewById(R.id.btnDel);
	    btnDel.setOnClickListener(this);
	    lv = (ListView) findViewById(R.id.listbody);
	    adapter = new AppLockAdapter(this);
	    lv.setAdapter(adapter);
	    SharedPreferences mPrefs = getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
	    boolean bAppLock = mPrefs.getBoolean("bAppLock", false);
	    // The service-off hint comes first. The empty-list hint appears only when the service is
	    // on, and it uses the row count right after the adapter is set.
	    if(!bAppLock)
	    	Toast.makeText(AppPrivacyLockActivity.this, "请在系统设置中开启隐私锁服务，谢谢！", Toast.LENGTH_SHORT).show();
	    else if(lv.getCount()==0)
	    	Toast.makeText(AppPrivacyLockActivity.this, "请在软件管理中点击所需APP加入隐私列表，谢谢！", Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
    	// Reports each resume to MobclickAgent, paired with the onPause report below.
    	MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
    	MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
	    Intent intent;
		switch (v.getId()){
		case R.id.btnDel:
			adapter.deleteItems();
			break;
		case R.id.btnLock:
			intent = new Intent(this, LockPatternActivity.class);
			// bCreateMode true opens the pattern screen to set a pattern. AppLockService passes
			// false to check one.
			intent.putExtra("bCreateMode", true);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Finishes the activity and plays a slide transition after the back press.
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}

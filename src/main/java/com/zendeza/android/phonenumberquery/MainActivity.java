/*
 * Looks up where a mobile number is registered. A button click accepts an 11-character entry,
 * stores it in the mobile field and starts a background task. The task passes a bundled asset and
 * the number to MobileInfoService, then reformats the reply for display. Any failure on that path,
 * including a reply that parseString cannot split, ends in a null result and a failure toast on
 * the UI thread.
 */
package com.zendeza.android.phonenumberquery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;

public class MainActivity extends Activity {

	private static final String TAG = "MainActivity";
	private EditText mobileText;
	private TextView addressView;
	/**
	 * Written on the UI thread just before the task starts and read by doInBackground. A second
	 * click while a task is still running overwrites it.
	 */
	private String mobile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
		setContentView(R.layout.phone_number_query_main);
		Utils.setActionBar(this, this.getResources().getString(R.string.phone_query_title), 2);
		
		mobileText = (EditText) findViewById(R.id.mobile);
		addressView = (TextView) findViewById(R.id.address);
		Button button = (Button) findViewById(R.id.button);
		button.setOnClickListener(new OnClickListener() {
			@SuppressLint("ShowToast")
			@Override
			public void onClick(View v) {
				mobile = mobileText.getText().toString();
				// Only the length is checked, so any 11 characters, digits or not, reach the
				// lookup.
				if(mobile.length() == 11){
					// doInBackground ignores the argument passed to execute.
					new MyAsyncTask().execute(new String());
				}else{
					Toast.makeText(MainActivity.this, "请输入11位手机号码，谢谢！", Toast.LENGTH_SHORT).show();
				}
			}
			
		});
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
	
	  private class MyAsyncTask extends AsyncTask<Object, Object, String>{
		@Override
		protected String doInBackground(Object... params) {
			String result = null;
			// parseString runs inside this try. An index or substring error from a short reply is
			// therefore logged and becomes a null result.
			try{
				InputStream inStream = getAssets().open("mobilesoap.xml");
				result = parseString(MobileInfoService.getMobileAddress(inStream,mobile));
			}catch(Exception e){
				Log.e(TAG, e.toString());
			}
			return result;
		}
		 
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if(result==null){
			Toast.makeText(MainActivity.this, "查询失败", Toast.LENGTH_SHORT).show();
		}
		else{
			addressView.setText(result);
		}
	}
	  }

	  /**
	   * Splits the trimmed reply on single spaces and needs at least three items. The first 11
	   * characters of item 0 are the number. The text of item 0 from index 12 on, joined with item
	   * 1, is the location. Item 2 is the card type.
	   */
	  protected String parseString(String mobileAddress){
		  String items[] = mobileAddress.trim().split(" ");
		  return
				  "手机号码："+items[0].substring(0, 11)+"\n" +
				  "\n号码归属地："+items[0].substring(12)+" "+items[1]+"    \n" +
				  "\n   卡类型："+items[2];
	  }

	  @Override
	  public void onBackPressed() {
	      super.onBackPressed();
	      this.finish();
	      // super has already finished the activity; this call replaces the exit transition with
	      // the slide-to-the-right animation pair.
	      this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	  }

}

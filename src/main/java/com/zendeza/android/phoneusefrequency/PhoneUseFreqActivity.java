/*
 * Shows today's phone-use total and a seven-day history. Today's sum from PhoneFreqRecordDAO is
 * coloured by threshold and opens a rating dialog when tapped. The last seven days' labels and
 * totals go to MyGraphicView, and the same DAO is handed to PhoneUseFreqAdapter for the per-slot
 * list.
 */
package com.zendeza.android.phoneusefrequency;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;
import com.zendeza.android.trafficwindow.MyGraphicView;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.LinkedHashMap;

public class PhoneUseFreqActivity extends Activity{
	
    private MyGraphicView graphView;
    private TextView tvTodayTotal;
    private PhoneFreqRecordDAO pfrDAO;
    /**
     * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7, so entry 0 is an unused
     * blank. PhoneUseFreqAdapter reuses this array for its labels.
     */
    public final static String[] dayOfWeek = {"","Sun","Mon","Tue","Wed","Thu","Fri","Sat"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.phone_use_main);
		Utils.setActionBar(this, this.getResources().getString(R.string.phone_use_title), 2);
		
		pfrDAO = new PhoneFreqRecordDAO(this);
		PhoneFreqRecord record = pfrDAO.query(System.currentTimeMillis());
		tvTodayTotal = (TextView) findViewById(R.id.tvTodayTotal); 
		if(record != null){
			// Declared final so the click listener below can capture it. The same 40 and 80
			// thresholds choose the text colour here and the dialog wording on click.
			final int counter = record.getCounter();
			tvTodayTotal.setText(String.valueOf(counter));
			if(counter<40){
				tvTodayTotal.setTextColor(0xff79cd17);
			}else if(counter<80){
				tvTodayTotal.setTextColor(0xfff2d71f);
			}else{
				tvTodayTotal.setTextColor(0xfff65c58);
			}
			tvTodayTotal.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					String title = "";
					String message = "";
					if(counter<40){
						title = "轻度手机用户";
						message = "您现在使用手机很好很健康，继续保持哦！";
					}else if(counter<80){
						title = "中度手机用户";
						message = "请注意调整好您工作学习运动时间，合理使用您的爱机！";
					}else{
						title = "重度手机依赖";
						message = "过度使用手机不益健康，请控制好您的爱机使用！再用手机就剁手~";
					}
					// The neutral button's handler is empty; AlertDialog dismisses itself when any
					// of its buttons is pressed.
					Dialog dg = new AlertDialog.Builder(PhoneUseFreqActivity.this)
			        .setTitle(title)
			        .setMessage(message)
			        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            }
			        })
			        .create();
			        dg.show();
				}
			});
		}else{
			tvTodayTotal.setTextColor(0xff00ff00);
			tvTodayTotal.setText("0");
		}


		// LinkedHashMap keeps insertion order, so running i from 6 down to 0 hands the days to the
		// graph oldest first.
		LinkedHashMap<String, Double> map = new LinkedHashMap<String, Double>();
		Calendar cal = Calendar.getInstance();
		int max = 0;
		for(int i=6;i>=0;i--){
			// 86,400,000 ms per day times at most 6 still fits in an int.
			cal.setTimeInMillis(System.currentTimeMillis()-1000*60*60*24*i);
			int month = cal.get(Calendar.MONTH);
			int date = cal.get(Calendar.DATE);
			int weekday = cal.get(Calendar.DAY_OF_WEEK);
			record = pfrDAO.query(cal.getTimeInMillis());
			if(record != null){
				map.put((month+1)+ "/"+ date+ " ("+ dayOfWeek[weekday]+ ")", (double) record.counter);
				if(record.counter > max){
					max = record.counter;
				}
			}else{
				// A day with no record is still plotted, with a value of zero.
				map.put((month+1)+ "/" + date + " ("+ dayOfWeek[weekday] + ")", (double) 0);
			}
		}
		// Rounds up to the next multiple of ten strictly above the peak: 37 gives 40, 40 gives 50,
		// and 0 gives 10. The axis step passed next is a fifth of that, for example 8 for 40.
		max = (max/10+1)*10;
		graphView = new MyGraphicView(this,map,null,max,max/5,"","",true,"每日总计:","");
		graphView.setMarginb(100);
		graphView.setMargint(30);
		LinearLayout llGraph = (LinearLayout) findViewById(R.id.llGraph);
		llGraph.addView(graphView);
		ListView lv = (ListView) findViewById(R.id.listview);
		PhoneUseFreqAdapter adapter = new PhoneUseFreqAdapter(this, pfrDAO);
 		lv.setAdapter(adapter);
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
  public void onBackPressed() {
      super.onBackPressed();
      this.finish();
      this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
  }

}

/*
 * Standard-weight calculator screen. The measure button validates height and weight, computes the
 * standard weight from sex and height, grades the entered weight against it and fills the ticket
 * views. It then plays a sequential animation that lowers the body and raises the ticket. After
 * that the ticket can be dragged sideways to tilt it, and past 3 degrees it is ripped away, which
 * resets the layout and disables ripping until the next measurement. A music toggle stored in the
 * "TaskManager" preferences decides whether the print and rip sounds play.
 */
package com.zendeza.android.standardweight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendeza.android.taskmanager.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("NewApi")
public class StandardWeightActivity extends Activity
{
	protected static final String LogTag = StandardWeightActivity.class.getSimpleName();
    private ViewGroup mBodyLayout;
    private ViewGroup mContainerLayout;
    private Animator mDownBody;
    private Animator mBodyReset;
    private ViewGroup mPaperLayout;
    private Animator mUpTitle;
    private Animator mUpPaper;
    private TextView mTxtSex;
    private TextView mTxtHeight;
    private TextView mTxtWeight;
    private TextView mTxtStdWeight;
    private TextView mTxtQuality;
    private TextView mTxtProposal;
    private TextView mTxtDateTime;

    /**
     * Touch x recorded at ACTION_DOWN. It is static, so every instance of this activity shares it.
     */
    private static float x;
    /**
     * Set true after a successful measurement and cleared when the rip animation ends, so the
     * ticket can only be dragged while one is printed.
     */
    private boolean canRip = false;
    
    private MediaPlayer mRipPlayer;
    private MediaPlayer mPrintPlayer;
    private boolean bMusicOn = false;
    /**
     * Animation distances below are written for 240 dpi and scaled by densityDpi/240.
     */
    private int densityDpi = 0;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.standard_weight_main);
		
		initPlayer();
		mBodyLayout = (ViewGroup)findViewById(R.id.layout_main);
        mPaperLayout = (ViewGroup) findViewById(R.id.layout_ticket_out);
        mContainerLayout = (ViewGroup) findViewById(R.id.rl);
        mTxtSex = (TextView) findViewById(R.id.txt_sex);
        mTxtHeight = (TextView) findViewById(R.id.txt_height);
        mTxtWeight = (TextView) findViewById(R.id.txt_weight);
        mTxtStdWeight = (TextView) findViewById(R.id.txt_stdweight);
        mTxtQuality = (TextView) findViewById(R.id.txt_quality);
        mTxtProposal = (TextView) findViewById(R.id.txt_paper_proposal);
        mTxtDateTime = (TextView) findViewById(R.id.txt_paper_datetime);
        SharedPreferences prefs = getSharedPreferences("TaskManager",  
                Activity.MODE_PRIVATE);
		bMusicOn = prefs.getBoolean("bMusicOn", false);
				
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        densityDpi = dm.densityDpi;
        
        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		
        // Runs once after the first layout pass, then removes itself. With i as the measured
        // height of rl, the container becomes 3i tall with padding of -i at the top and i at the
        // bottom. The body and paper each become 2i tall, and the body gets a -i bottom margin.
        // For example, i = 800 gives a 2400 px container and 1600 px panels.
        mContainerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

			@Override
			public void onGlobalLayout() {
				int i = getWindow().findViewById(R.id.rl).getHeight();	
				Log.d(LogTag, "device height :" + getWindow().getDecorView().getHeight());
				Log.d(LogTag, "onGlobalLayout:" + i);
				mContainerLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, i*3));
				mContainerLayout.setPadding(0, -i, 0, i);
				RelativeLayout.LayoutParams vl = (RelativeLayout.LayoutParams)mBodyLayout.getLayoutParams();
				vl.height = i*2;
				vl.setMargins(0, 0, 0, -i);
				mBodyLayout.setLayoutParams(vl);
				
				vl = (RelativeLayout.LayoutParams)mPaperLayout.getLayoutParams();
				vl.height = i*2;
				vl.setMargins(0, getResources().getDimensionPixelSize(R.dimen.main_paper_margin_top), 0, getResources().getDimensionPixelSize(R.dimen.main_paper_margin_bottom));
				mPaperLayout.setLayoutParams(vl);
				mContainerLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
        	
        });
        // Integer scaling: at 480 dpi, 550 becomes 550*480/240 = 1100 px; at 160 dpi, 88000/240
        // truncates to 366. mBodyReset passes the negated body distance.
        mDownBody = StandardWeightAnim.down(mBodyLayout, 550*densityDpi/240);
        mUpTitle = StandardWeightAnim.up(mPaperLayout, 110*densityDpi/240);
        mUpPaper = StandardWeightAnim.up(mPaperLayout, (110)*densityDpi/240, 600 *densityDpi/240);
        mBodyReset = StandardWeightAnim.up(mBodyLayout, -550*densityDpi/240, 0.f);
        mPaperLayout.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(final View view, MotionEvent event) {
				// Dragging needs canRip and API 11 or later, because View's rotation and pivot
				// methods exist only from Honeycomb on. Returning false leaves the event to the
				// view's own handling.
				if(!canRip || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
					return false;
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					x = event.getX();
				}
				// The pivot is the bottom-right corner when tilted clockwise and the bottom-left
				// corner when tilted counter-clockwise; at exactly 0 the pivot x is left
				// unchanged. Each move event adds the offset from the down point divided by 50, so
				// the tilt keeps growing while the finger stays away from it: holding 150 px to
				// the right adds 3 degrees per event.
				if(event.getAction() == MotionEvent.ACTION_MOVE){
					if(view.getRotation() > 0)
						view.setPivotX(view.getWidth());
					if(view.getRotation() < 0)
						view.setPivotX(0);
					view.setPivotY(view.getHeight());
					view.setRotation(view.getRotation() + (event.getX() - x)/50);
				}
				if(event.getAction() == MotionEvent.ACTION_UP){
					Log.d(LogTag, String.format("getRotation : %s", view.getRotation()));
					// When a rip completes, this restores the body with mBodyReset and puts the
					// ticket back upright, opaque and in place. It also disables ripping until the
					// next measurement.
					Animator.AnimatorListener ripListener = new Animator.AnimatorListener(){

						@Override
						public void onAnimationCancel(Animator animation) {
							
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							mBodyReset.start();
							view.setTranslationY(0);
							view.setRotation(0);
							view.setAlpha(1.f);
							canRip = false;
						}

						@Override
						public void onAnimationRepeat(
								Animator animation) {
							
						}

						@Override
						public void onAnimationStart(
								Animator animation) {
							if(bMusicOn){
								mRipPlayer.start();								
							}							
						}
					};
					// A release within ±3 degrees snaps back to upright, so 3.0 snaps and 3.1
					// rips. Beyond that the ticket turns to ±90 degrees in the direction of the
					// tilt while fading out over one second.
					if(Math.abs(view.getRotation()) <= 3){
						view.setRotation(0);
					}
					if(view.getRotation() > 3){
						ViewPropertyAnimator.animate(view).setDuration(1000).alpha(0).rotation(90).setListener(ripListener).start();
					}else if(view.getRotation() < -3){
						ViewPropertyAnimator.animate(view).setDuration(1000).alpha(0).rotation(-90).setListener(ripListener).start();
					}
				}
				return false;
			}});
        
        // The label names what the next tap will do, based on bMusicOn.
        final Button btnMusic = (Button)findViewById(R.id.btn_music);
        btnMusic.setText(bMusicOn?"关闭背景音":"开启背景音");
        btnMusic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Saved at once with commit under the same key that onCreate reads, so the choice
				// survives restarts.
				bMusicOn =!bMusicOn;
				btnMusic.setText(bMusicOn?"关闭背景音":"开启背景音");
				
				SharedPreferences prefs = getSharedPreferences("TaskManager",  
		                Activity.MODE_PRIVATE);
				
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("bMusicOn", bMusicOn);
				edit.commit();
			}
		});
        
        Button btnMeasure = (Button)findViewById(R.id.button1);
        btnMeasure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText heTxt = (EditText)findViewById(R.id.height);
				EditText weTxt = (EditText)findViewById(R.id.weight);
				// Checks run in this order: empty fields, unparsable numbers, height outside
				// 140–220 cm, then negative weight. Each failure shows a toast and stops. A weight
				// of 0 passes.
				if(heTxt.getText().toString().equals("")){
					Toast.makeText(StandardWeightActivity.this, "请输入您的身高！", Toast.LENGTH_SHORT).show();
					return;
				}
				if(weTxt.getText().toString().equals("")){
					Toast.makeText(StandardWeightActivity.this, "请输入您的体重！", Toast.LENGTH_SHORT).show();
					return;
				}
				double height, weight;
				try {
					height = Double.parseDouble(heTxt.getText().toString());
					weight = Double.parseDouble(weTxt.getText().toString());
				} catch (NumberFormatException e) {
					Toast.makeText(StandardWeightActivity.this, "请输入有效数值！", Toast.LENGTH_SHORT).show();
					return;
				}
				if ((height < 140) | (height > 220))
				{
					Toast.makeText(StandardWeightActivity.this, "请输入身高范围在140~220之间", Toast.LENGTH_SHORT).show();
					return;
				}
				if (weight <0)
				{
					Toast.makeText(StandardWeightActivity.this, "请输入体重大于0的值", Toast.LENGTH_SHORT).show();
					return;
				}
				
				mTxtHeight.setText("您的身高："+height+"cm");
				mTxtWeight.setText("您的体重："+weight+"kg");
				Calendar cal = Calendar.getInstance();  
                cal.setTimeInMillis(System.currentTimeMillis());  
                SimpleDateFormat sdf =  new SimpleDateFormat("HH:mm");  
                String strTime = sdf.format(new Date());  
				// The month needs + 1 because Calendar.MONTH is zero-based. The time of day comes
				// separately as HH:mm from SimpleDateFormat.
				mTxtDateTime.setText("检测时间:"+cal.get(Calendar.YEAR)+"年"+(cal.get(Calendar.MONTH)+1)+"月"+cal.get(Calendar.DATE)+"日  "+strTime);
				// The male radio button decides. Anything else, including neither button being
				// checked, counts as female.
				String sex = null;
				RadioButton rbMale = (RadioButton)StandardWeightActivity.this.findViewById(R.id.sex1);
				if(rbMale.isChecked()){
					sex = "M";
					mTxtSex.setText("男");
				}else{
					sex = "F";
					mTxtSex.setText("女");
				}
				double sw = getStandardWeight(sex,height);
				mTxtStdWeight.setText("标准体重："+format(sw)+"kg");
				String strTips = "温馨建议：";
				String strQuality = "";
				// Bands are relative to sw, and shared edges go to the earlier band because of <=.
				// With sw = 63, the bands are: 56.7–69.3 excellent, up to 75.6 well-proportioned,
				// up to 81.9 slightly heavy, up to 94.5 fairly heavy, and above that obese. Below
				// 56.7, a weight of at least 50.4 is thin and anything lower is too thin. For 72
				// kg: 72 > 69.3 and ≤ 75.6, so it lands in the second band.
				if (weight >= 0.9*sw)
				{
					if (weight <= 1.1*sw)
					{
						strTips += "恭喜您，您目前身材非常完美，继续保持哦~";
						strQuality = "优秀";
					}
					else if ((weight >=1.1*sw)&&(weight <= 1.2*sw))
					{
						strTips += "您目前身材还是较为匀称的，建议业余时间多做运动哦~";
						strQuality = "匀称";
					}
					else if ((weight >= 1.2*sw)&&(weight <= 1.3*sw))
					{
						strTips += "您轻微显胖，多参加运动早日重塑良好身材哦~";
						strQuality = "略胖";
					}
					else if ((weight>=1.3*sw)&&(weight <= 1.5*sw))
					{
						strTips += "您中度显胖，建议控制饮食，多做运动哦~";
						strQuality = "较胖";
					}
					else if (weight>=1.5*sw)
					{
						strTips += "您身材较胖，建议制定长期的饮食运动综合计划，回归良好身材哦~";
						strQuality = "肥胖";
					}
				
				}
				else
				{
					if (weight>=0.8*sw)
					{
						strTips += "您身体较为瘦弱，建议按时饮食，注重营养搭配哦~";
						strQuality = "偏瘦";
					}
					else
					{
						strTips += "您身体过瘦，建议制定营养搭配膳食，让身体更加健康哦~";
						strQuality = "过瘦";
					}
				}
				mTxtProposal.setText(strTips);
				mTxtQuality.setText(strQuality);
				// Ripping is enabled as soon as the animation starts, not when it ends.
				startAnimation();
				canRip = true;
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override 
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Only the rip player is released here; the end callback in startAnimation releases
		// mPrintPlayer.
		if(mRipPlayer != null)
			mRipPlayer.release();
	}
	
    // 规格化输出
    private String format(double num) {
        // Always two decimals, for example 60.5 becomes "60.50".
        NumberFormat formatter = new DecimalFormat("0.00");
        return formatter.format(num);
    }
	
	/**
	 * Standard weight is 0.9 × (height − 100), minus 2.5 for anything other than "M". For 170 cm
	 * this gives 63.0 for "M" and 60.5 otherwise.
	 */
	private double getStandardWeight(String sex, double height)
	{
		double weight;
		if(sex.equals("M")){
			weight = (height - 100) * 0.9;
		}else{
			weight = (height - 100)*0.9 -2.5;
		}
		return weight;
	}

    private  void startAnimation(){
        AnimatorSet animatorSet = new AnimatorSet();
        // Played one after another in this order: title up, body down, paper up.
        Animator [] arrayAnimator = new Animator[]{mUpTitle, mDownBody, mUpPaper};
        animatorSet.playSequentially(arrayAnimator);
        animatorSet.addListener(new Animator.AnimatorListener(){

			@Override
			public void onAnimationCancel(Animator animation) {
				
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Stops and releases the print player this run started, even if music was switched
				// off meanwhile. Exceptions from stop/release are ignored.
				if(mPrintPlayer != null)
				{
					try
					{
						mPrintPlayer.stop();
						mPrintPlayer.release();
					}
					catch(Exception e)
					{
						
					}
					// Clearing the field makes the next run create a fresh player.
					mPrintPlayer = null;
				}
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}

			@Override
			public void onAnimationStart(Animator animation) {
				// The print sound loops for the whole sequence. If create returns null, the set
				// plays silently.
				if(bMusicOn){
					mPrintPlayer = MediaPlayer.create(StandardWeightActivity.this, R.raw.print);
					if(mPrintPlayer != null)
					{
						mPrintPlayer.setLooping(true);
						mPrintPlayer.start();
					}						
				}	
			}
        });
        animatorSet.start();
    }
    
    private void initPlayer(){
    	// Created once per activity and reused for every rip, then released in onDestroy.
    	mRipPlayer = MediaPlayer.create(this, R.raw.paper_rip);
    }
}

/*
 * Turns the whole screen into one tappable text view and, on each tap, fills it with the next
 * solid colour or drawable so the display can be checked edge to edge. The flag field holds the
 * place in a nine-step cycle: onClick wraps it modulo 9, applies that step, then advances it.
 */
package com.zendeza.android.phoneinfo;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.zendeza.android.taskmanager.R;
import com.umeng.analytics.MobclickAgent;

public class LcdTestActivity extends Activity implements OnClickListener{
    private TextView myTextView;
    /**
     * Index of the next background to show. It starts at 1, so the first tap shows red, and white
     * only comes up after the eight others.
     */
    private int flag;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, because Android rejects
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.lcd_test_main);
        myTextView = (TextView) findViewById(R.id.myText);
        myTextView.setText("欢迎进入屏幕测试！请点击继续,按返回键退出,谢谢！！！");
        myTextView.setTextColor(Color.WHITE);
        myTextView.setOnClickListener(this);
        flag = 1;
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
    
    public void onClick(View v) {
		myTextView.setText("");
		// Keeps flag in 0..8, so the default branch is never taken. After gray2 (8) the increment
		// gives 9, which wraps to 0 (white) on the next tap.
		flag %= 9;
		try{
        switch (flag) {
        case 0:
            myTextView.setBackgroundColor(Color.WHITE);
            break;
        case 1:
            myTextView.setBackgroundColor(Color.RED);
            break;
        case 2:
            myTextView.setBackgroundColor(Color.GREEN);
            break;
        case 3:
            myTextView.setBackgroundColor(Color.BLUE);
            break;
        case 4:
            myTextView.setBackgroundColor(Color.BLACK);
            break;
        case 5:
        	myTextView.setBackgroundResource(R.drawable.color1);
        	break;
        case 6:
            myTextView.setBackgroundResource(R.drawable.color2);
            break;
        case 7:
            myTextView.setBackgroundResource(R.drawable.gray1);
            break;
        case 8:
            myTextView.setBackgroundResource(R.drawable.gray2);
            break;
        default:
            break;
        }
		}catch(OutOfMemoryError e){
            Toast.makeText(this, "系统内存不足，请一键清理后重试，十分感谢！", Toast.LENGTH_LONG).show();
		}
        ++flag;
    }
    
}

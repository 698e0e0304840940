/*
 * Shows a grid of app entries and opens the chosen entry's web page. Three parallel arrays,
 * titles, images and links, are handed to PictureAdapter and matched by position, so all three
 * must keep the same length and order; each now holds 16 entries.
 */
package com.zendeza.android.onekeyclean;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.zendeza.android.taskmanager.R;

public class ProductsExtend extends Activity implements AdapterView.OnItemClickListener
{
    GridView gridView;
    private String titles[] = {
            "智能节电利器",
            "纪念日计时工具",
            "女生贴身精灵",
            "一键清理",
            "身边的快速闹钟定时专家",
            "笑话集锦美图鉴赏大开眼界",
            "身高体重测算",
            "内存清理利器",
            "网络测速工具",
            "快速拍照记事",
            "仿IPOD超炫声音调节",
            "饮水思源BBS",
            "爱情面面观",
            "求职信息与交流平台",
            "共享驾驶乐趣",
            "无线自动连接工具",
    };
    private int images[] = {
    		R.drawable.batterysaver,
    		R.drawable.daystocome,
    		R.drawable.girlhelper,
    		R.drawable.onekeyclean,
    		R.drawable.quickalarm,
    		R.drawable.seniorjoke,
    		R.drawable.standardweight,
    		R.drawable.taskmanager,
    		R.drawable.trafficmonitor,
    		R.drawable.photonote,
    		
    		R.drawable.volumnadjust,
    		R.drawable.yssy,
    		R.drawable.love,
    		R.drawable.jobinfo,
    		R.drawable.automobile,
    		R.drawable.wifiautoconnect,
    };
    private String links[]={
    		"http://m.anzhi.com/info_610558.html",
    		"http://m.anzhi.com/info_990864.html",
    		"http://m.anzhi.com/info_944814.html",
    		"http://m.anzhi.com/info_976616.html",
    		"http://m.anzhi.com/info_991232.html",
    		
    		"http://m.anzhi.com/info_671335.html",
    		"http://m.anzhi.com/info_610608.html",
    		"http://m.anzhi.com/info_610565.html",
    		"http://m.anzhi.com/info_610599.html",
    		"http://m.anzhi.com/info_939775.html",
    		
    		"http://m.anzhi.com/info_958032.html",
    		"http://m.anzhi.com/info_672647.html",
    		"http://m.apk.hiapk.com/#index/detail:1146702",
    		"http://m.apk.hiapk.com/#index/detail:1167284",
    		"http://m.apk.hiapk.com/#index/detail:1167295",
    		"http://m.anzhi.com/info_610639.html",
    };
    private PictureAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.products_extend);
		
		gridView = (GridView) findViewById(R.id.gridview);

        adapter = new PictureAdapter(this, titles, images,links);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(this);
	} 

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// The item from getItem is cast to Picture for both the title and the link; the title is
		// toasted, then the link is parsed and opened with ACTION_VIEW in a browsable activity.
		Toast.makeText(ProductsExtend.this, ((Picture) adapter.getItem(position)).getTitle(), Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        Uri uri = Uri.parse((( Picture)adapter.getItem(position)).getLink());
        intent.setData(uri);
        startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning false keeps the inflated menu from being shown.
		return false;
	}
}

/*
 * Lets the user pick a peer on the local Wi-Fi network and send it the file that arrived with the
 * launching intent. onCreate turns the intent's stream URI into a file path, registers the
 * activity in Tools.sendA so background threads can reach its handler, and starts a UDP listener
 * plus an ONLINE broadcast. Peer replies fill userMap and refresh the list; tapping a peer posts
 * SENDFILEINFO, which shows the progress views and sends the file metadata. The peer's
 * acknowledgement comes back as SENDFILE, which starts a FileTcpClient, and progress, completion
 * and errors arrive as further handler messages.
 */
package com.zendeza.android.filetransit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;

public class SendActivity extends Activity implements View.OnClickListener{
	private String filepath;
	private ListView lv;
	private Button btnReflesh;
	private long lastFlushTime;
	
	private FrameLayout flCircle;
	private ImageView ivRotate;
	private Animation rotateAnim;
	private CircleProgressView cpv;
	private TextView tvTips;
	
	private UserAdapter adapter;
	/**
	 * Keyed by peer IP, with the peer's user name as value; Tools.parse writes it from the UDP
	 * receive thread and then posts UPDATEONLINE so the adapter reads it on the main thread.
	 */
	public HashMap<String ,String> userMap;
	private Tools tools;
	/**
	 * Every network-side event reaches the UI through this handler, because Tools posts to it from
	 * worker threads; view changes therefore run only on the thread that created the activity.
	 */
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case Tools.UPDATEONLINE:{
					adapter.updateData(userMap);
				}
				break;
				case Tools.SENDFILE:{
					sendFile((String)msg.obj);
				}
				break;
				case Tools.SENDFILEINFO:{
					// Name and size are read from disk when the peer is tapped and copied into the
					// Tools statics, where the progress case and the completion dialog read them.
					FileInfo fi = Tools.getFileInfoFromPath(filepath);
					lv.setVisibility(View.GONE);
					tvTips.setVisibility(View.VISIBLE);
					tvTips.setText("正在发送："+fi.fileName+"\n大小："+Utils.getFileLengthByLength(fi.fileSize));
					Tools.fileSize = fi.fileSize;
					Tools.newfileName = fi.fileName;
					
					flCircle.setVisibility(View.VISIBLE);
					ivRotate.setVisibility(View.VISIBLE);
					ivRotate.startAnimation(rotateAnim);
					cpv.setVisibility(View.VISIBLE);
					cpv.setElapseAngle(0);
					// Only the metadata goes out here, as a CMD_FILEINFO datagram; the transfer
					// itself waits until the peer's CMD_ACKFILEINFO reply is turned into a
					// SENDFILE message.
					tools.sendFileInfo((String)msg.obj, fi);
				}
				break;
				case Tools.SENDFILEPROGRESS:{
					if(Tools.sendProgress>0){
						// Maps bytes sent to degrees of a full circle, computed in long arithmetic
						// before the cast: with fileSize 10240 and sendProgress 2560 the angle is
						// 2560*360/10240 = 90.
						cpv.setElapseAngle((int) (Tools.sendProgress*360/Tools.fileSize));
					}
				}
				break;
				case Tools.SENDFILEDONE:{
					cpv.setElapseAngle(360);
					ivRotate.setVisibility(View.GONE);
					ivRotate.clearAnimation();
					Dialog dg = new AlertDialog.Builder(SendActivity.this)
					.setTitle("文件发送完成")   
					.setMessage(Tools.newfileName+"发送成功！")
					.setNegativeButton("继续发送", new DialogInterface.OnClickListener() {  
						@Override  
						public void onClick(DialogInterface dialog, int which) {
							tvTips.setVisibility(View.GONE);
							cpv.setVisibility(View.GONE);
							cpv.setElapseAngle(0);
							lv.setVisibility(View.VISIBLE);
							flushList();
						}
					})   
					.setPositiveButton("完成", new DialogInterface.OnClickListener() {  
						@Override  
						public void onClick(DialogInterface dialog, int which) {
							finish();   
						}
					}).create(); 
					dg.show();
				}
				break;
				case Tools.SEND_ERROR:{
					// Any send error ends the activity once the dialog is confirmed.
					Dialog dg = new AlertDialog.Builder(SendActivity.this)
					.setTitle("发送文件出错")   
					.setMessage("对不起，网络故障，请重试！")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
						@Override  
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).create(); 
					dg.show();
				}
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_send_main);
		Utils.setActionBar(this, getString(R.string.file_transit_title), 0);
		
		// Published before any networking starts, because Tips, notifySendFile and getLocalHostIp
		// reach this activity only through this static; onDestroy clears it.
		Tools.sendA = this;
		userMap = new HashMap<String, String>();
		lastFlushTime = System.currentTimeMillis();
		
		rotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		flCircle = (FrameLayout)findViewById(R.id.flCircle);
		ivRotate = (ImageView)findViewById(R.id.ivRotateBg);
		tvTips = (TextView)findViewById(R.id.tvTips);
		cpv = (CircleProgressView)findViewById(R.id.cpv);
		Tools.cpvRotate(this, cpv);
		cpv.setElapseAngle(0);
		
		lv = (ListView)findViewById(R.id.listbody);
		adapter = new UserAdapter(this, userMap);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(position < adapter.getCount()){
					UserAdapter.User ui = (UserAdapter.User)adapter.getItem(position);
					if(ui != null){
						// Tapping a peer does not send directly; it posts SENDFILEINFO with the
						// peer's IP to this activity's own handler.
						Tools.notifySendFileInfo(ui.UserIP);
					}
				}
			}
		});
		
		btnReflesh = (Button)findViewById(R.id.btnReflesh);
		btnReflesh.setOnClickListener(this);
		
		Intent intent = getIntent();
		try{
			Uri uri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
			// With no stream extra, uri is null and the call throws, so the catch below shows the
			// error toast and returns before any networking starts.
			if("content".equals(uri.getScheme())){
				// 图库、文件管理器多发来content:的URI，其文件路径从_data列查得；查不到时同样报错
				Cursor c = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
				try{
					c.moveToFirst();
					filepath = new File(c.getString(0)).getPath();
				}finally{
					c.close();
				}
			}else
				filepath = URLDecoder.decode(uri.toString().substring(7));
			Tools.out(filepath);
		}catch(Exception e){
			Toast.makeText(this, "对不起，文件路径读取错误，请重试！", Toast.LENGTH_SHORT).show();
			return;
		}
		// Networking starts only on Wi-Fi; otherwise tools stays null, which onDestroy and
		// flushList check for.
		if(Tools.isWifiNetwork(this)){
			tools = new Tools();
			// The listener is started before the ONLINE broadcast, whose ACKONLINE replies it
			// turns into list entries.
			tools.receiveMsg();
			tools.broadSelf(Tools.CMD_ONLINE);
		}else{
			Toast.makeText(this, "对不起，您当前网络环境不是WIFI，请接入WIFI后重试，谢谢！", Toast.LENGTH_LONG).show();
		}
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
	protected void onDestroy() {
		super.onDestroy();
		if(tools != null){
			// The receive loop checks this flag only after its current blocking receive returns,
			// so it can stay alive until one more datagram arrives.
			tools.setUdpReceiveFlag(false);
			tools.broadSelf(Tools.CMD_OFFLINE);
		}
		Tools.sendA = null;
	}
	
	public void sendFile(String ip){
		// Builds a Msg carrying the local user name and the peer IP, and hands it with filepath to
		// a FileTcpClient thread that does the transfer.
		Msg msg = new Msg(Tools.getLocalUserName(), ip, 0, null);
		FileTcpClient client = new FileTcpClient(msg, filepath);
		client.start();
	}

	@Override
	public void onClick(View v) {
		long nowTime = System.currentTimeMillis();
		// Refreshes are throttled to one per 1500 ms: a click 1000 ms after the last refresh is
		// ignored, one at 1600 ms refreshes and restarts the timer.
		if(nowTime-lastFlushTime>1500){
			flushList();
			lastFlushTime = nowTime;
		}
	}
	
	/**
	 * Both the map and the adapter list are emptied before rebroadcasting, because parse skips IPs
	 * already in userMap and known peers would otherwise never be re-added.
	 */
	public void flushList(){
		userMap.clear();
		adapter.clearList();
		if(tools != null)
			tools.broadSelf(Tools.CMD_ONLINE);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish(); 
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}

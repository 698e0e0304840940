/*
 * Holds the shared state and the UDP messaging layer of the Wi-Fi file transfer. Activities
 * register in the static recA and sendA fields, and worker threads reach them by posting Messages
 * to their handlers through Tips and the notify methods. A Tools instance sends each Msg as a
 * Java-serialized datagram to PORT_RECEIVE on its own thread, and its UdpReceive thread decodes
 * incoming datagrams and dispatches them in parse. The handshake runs ONLINE broadcast, ACKONLINE
 * reply, FILEINFO, then ACKFILEINFO, after which the sender is told to start the transfer. Statics
 * such as fileSize, newfileName and sendProgress carry the current transfer between threads and
 * activities.
 */
package com.zendeza.android.filetransit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;

public class Tools {
	public static final boolean DEBUG = false;
	
	public static final int PORT_FILE = 7041;
	/**
	 * Outgoing datagrams are sent from the fixed local PORT_SEND to PORT_RECEIVE on the
	 * destination, so sender and listener use different ports on one device.
	 */
	public static final int PORT_SEND = 7042;
	public static final int PORT_RECEIVE = 7043;
	
	/**
	 * Command codes travel inside Msg over the network, while the 8000-range values below are
	 * Handler what codes used only inside this process.
	 */
	public static final int CMD_ONLINE = 10;//用户上线
	public static final int CMD_OFFLINE = 12;//用户下线
	public static final int CMD_ACKONLINE = 11;//回复用户上线
	public static final int CMD_FILEINFO = 13;//发送文件信息
	public static final int CMD_ACKFILEINFO = 14;//接收端确定接收文件
	
	public static final int SHOW = 8000;
	public static final int UPDATEONLINE = 8001;
	public static final int SENDFILE = 8002;
	public static final int SENDFILEINFO = 8003;
	public static final int RECFILEINFO = 8004;
	public static final int RECFILEPROGRESS = 8005;
	public static final int RECFILEDONE = 8006;
	public static final int SENDFILEPROGRESS = 8007;
	public static final int SENDFILEDONE = 8008;
	public static final int RECEIVE_ERROR = 8009;
	public static final int SEND_ERROR = 8010;
	
	/**
	 * Passed to Tips to choose which registered activity's handler receives the message.
	 */
	public static final int RECACTIVITY = 9000;
	public static final int SENDACTIVITY = 9001;
	
	public static ReceiveActivity recA = null;
	public static SendActivity sendA = null;
	/**
	 * Volatile because the UI thread writes it and the UdpReceive thread reads it as its loop
	 * condition.
	 */
	public volatile boolean UdpReceiveFlag = false;
	
	/**
	 * These statics describe the one transfer in progress; parse writes them on the receive thread
	 * and the activities read them on the UI thread.
	 */
	public static String newfileName = "untitle";
	public static long fileSize = 0;
	public static String newsavepath;
	public static int byteSize = 5*1024;
	public static long sendProgress = 0;
	public static String localUserName = "";
	
	public static void out(String str){
		if(DEBUG)
			System.out.println(str);
	}
	
	public static boolean isWifiNetwork(Context mCon){
		ConnectivityManager mConnMgr = (ConnectivityManager)mCon.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi_cx = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return(wifi_cx!=null && wifi_cx.getState()==NetworkInfo.State.CONNECTED);
	}
	
	public static void cpvRotate(Context mCon, CircleProgressView cpv){
		// Rotation is applied only on API 14 and later; the pivot scales a point of 180 by 83 at
		// 240 dpi by the stored densityDpi, so at 480 dpi it is (360, 166), and a missing value
		// falls back to 240.
		if(Integer.valueOf(android.os.Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			SharedPreferences sp = mCon.getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
			int dpi = sp.getInt("densityDpi", 240);
			cpv.setPivotX(180*dpi/240);
			cpv.setPivotY(83*dpi/240);
			cpv.setRotation(-90);
		}
	}
	
	/**
	 * Messages for an unregistered activity, or with an unknown activityIndex, are dropped without
	 * notice.
	 */
	public static void Tips(int activityIndex, int tag, Object obj) {
		Message msg = new Message();
		msg.what = tag;
		msg.obj = obj;
		switch (activityIndex) {
		case RECACTIVITY:{
			if(recA != null)
				recA.handler.sendMessage(msg);
		}
		break;
		case SENDACTIVITY:{
			if(sendA != null)
				sendA.handler.sendMessage(msg);
		}
		break;
		}
	}
	
	public static void notifySendFile(String ip){
		if(sendA != null){
			Message msg = new Message();
			msg.what = Tools.SENDFILE;
			msg.obj = ip;
			sendA.handler.sendMessage(msg);
		}
	}
	
	public static void notifySendFileInfo(String ip){
		if(sendA != null){
			Message msg = new Message();
			msg.what = Tools.SENDFILEINFO;
			msg.obj = ip;
			sendA.handler.sendMessage(msg);
		}
	}
	
	/**
	 * For a missing file the returned FileInfo keeps whatever defaults its fields have.
	 */
	public static FileInfo getFileInfoFromPath(String path){
		FileInfo fi = new FileInfo();
		File file = new File(path);
		if(null != file && file.exists()){
			fi.fileName = file.getName();
			fi.fileSize = file.length();
		}
		return fi;
	}
	
	/**
	 * The message goes to the x.y.z.255 address from getBroadCastIP, so every device on that
	 * subnet running the listener receives it.
	 */
	public void broadSelf(int msgType){
		Msg msg = new Msg();
		String broadcastIPStr = getBroadCastIP();
		out(broadcastIPStr);
		msg.setSendUser(getLocalUserName());
		msg.setReceiveUserIp(broadcastIPStr);
		msg.setMsgType(msgType);
		sendMsg(msg);
	}
	
	public void responseBroad(String dst){
		Msg msg = new Msg();
		msg.setSendUser(getLocalUserName());
		msg.setReceiveUserIp(dst);
		msg.setMsgType(CMD_ACKONLINE);
		sendMsg(msg);
	}
	
	public void sendFileInfo(String dst, FileInfo fi){
		Msg msg = new Msg();
		msg.setSendUser(getLocalUserName());
		msg.setReceiveUserIp(dst);
		msg.setMsgType(CMD_FILEINFO);
		msg.setBody(fi);
		sendMsg(msg);
	}
	
	public void ackFileInfo(String dst){
		Msg msg = new Msg();
		msg.setSendUser(getLocalUserName());
		msg.setReceiveUserIp(dst);
		msg.setMsgType(CMD_ACKFILEINFO);
		sendMsg(msg);
	}
	
	public void sendMsg(Msg msg){
		// Each message gets its own thread, so callers on the UI thread never block on socket
		// work.
		new UdpSend(msg).start();
	}
	
	public void setUdpReceiveFlag(boolean flag){
		UdpReceiveFlag = flag;
	}
	
	public void receiveMsg(){
		UdpReceiveFlag = true;
		new UdpReceive().start();
	}
	
	/**
	 * Returns null for malformed data and for any class the filter rejects, since
	 * InvalidClassException is an IOException caught below; UdpReceive then fails on that null
	 * inside its try and drops the packet.
	 */
	public static Object toObject(byte[] bytes) { 
		Object obj = null; 
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes); 
			// 只读本程序的消息：Msg及其FileInfo，别的类一概不读
			ObjectInputStream ois = new ObjectInputStream(bis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!Msg.class.getName().equals(name) && !FileInfo.class.getName().equals(name)) {
						throw new InvalidClassException(name, "Unexpected class in message");
					}
					return super.resolveClass(desc);
				}
			};
			obj = ois.readObject(); 
			ois.close(); 
			bis.close(); 
		} catch (IOException ex) { 
			ex.printStackTrace(); 
		} catch (ClassNotFoundException ex) { 
			ex.printStackTrace(); 
		}
		return obj; 
	}

	/**
	 * The byte array is taken after flush so it holds the complete stream; an IOException yields
	 * null.
	 */
	public static byte[] toByteArray(Object obj) {
		byte[] bytes = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(obj);
			oos.flush();
			bytes = bos.toByteArray();
			oos.close();
			bos.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return bytes;
	}
	
	public static String getBroadCastIP(){
		String localip = getLocalHostIp();
		return localip.substring(0, localip.lastIndexOf(".")+1)+"255";
	}
	
	public static String getLocalUserName() {
		return localUserName;
	}
	
	public static String getLocalHostIp() {
		Activity mCon = null;
		if(Tools.recA != null)
			mCon = Tools.recA;
		else if(Tools.sendA != null)
			mCon = Tools.sendA;
		else
			return "";
		WifiManager wifiManager = (WifiManager) mCon.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		// getIpAddress holds the first octet in the low byte, so reading bytes from low to high
		// gives dotted order, and masking with 0xff cancels the sign extension of >>; 0x1701A8C0
		// gives 192.168.1.23.
		return String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
				(ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
	}
	
	class UdpReceive extends Thread{
		/**
		 * Each pass binds a new socket on PORT_RECEIVE, waits for one datagram of up to 4096
		 * bytes, decodes it and dispatches it; any exception, whether bad data or a busy port, is
		 * swallowed and the loop tries again while the flag holds.
		 */
		public void run(){
			while(UdpReceiveFlag){
				DatagramSocket ds = null;
				try{
					ds = new DatagramSocket(Tools.PORT_RECEIVE);
					byte buf[] = new byte[4096];
					DatagramPacket dp = new DatagramPacket(buf, buf.length);
					dp.setData(buf);
					ds.receive(dp);
					Tools.out(dp.getAddress().getHostAddress());
					// Only the received length is copied, so deserialization sees exactly the
					// datagram's bytes and not the unused tail of the buffer.
					byte realData[] = new byte[dp.getLength()];
					System.arraycopy(buf, 0, realData, 0, realData.length);
					Msg msg = (Msg)toObject(realData);
					// The sender's IP is taken from the packet's source address rather than from
					// the message contents.
					msg.setSendUserIp(dp.getAddress().getHostAddress());
					// The socket is released before parse, which can sleep up to a second when
					// answering ONLINE.
					ds.close();
					parse(msg);
				}
				catch(Exception e){
				}
				finally{
					// release the port even when a bad packet aborts the loop body
					if(ds != null)
						ds.close();
				}
			}
		}
	}
	
	class UdpSend extends Thread{
		Msg msg = null;
		UdpSend(Msg msg){
			this.msg = msg;
		}
		public void run(){
			DatagramSocket ds = null;
			try{
				byte[] msgByte = toByteArray(msg);
				ds = new DatagramSocket(Tools.PORT_SEND);
				DatagramPacket dp = new DatagramPacket(msgByte, msgByte.length,
						InetAddress.getByName(msg.getReceiveUserIp()), Tools.PORT_RECEIVE);
				dp.setData(msgByte);
				ds.send(dp);
				ds.close();
			}catch(Exception e){
			}finally{
				if(ds != null)
					ds.close();
			}
		}
	}
	
	/**
	 * Runs on the UdpReceive thread, so each case delays the next receive until it returns.
	 */
	public void parse(Msg msg){
		switch(msg.getMsgType()){
			case CMD_ONLINE:{
				out("ONLINE");
				// The device's own broadcast is skipped by comparing the source IP with the local
				// Wi-Fi address.
				if(!msg.getSendUserIp().equals(getLocalHostIp())){
					try{
						// A random 0 to 999 ms delay spreads out the replies when many peers hear
						// the same broadcast.
						Thread.sleep(new Random().nextInt(1000));
					}catch(InterruptedException e){
						e.printStackTrace();
					}
					responseBroad(msg.getSendUserIp());
				}
			}
			break;
			case CMD_OFFLINE:{
				out("OFFLINE");
			}
			break;
			case CMD_ACKONLINE:{
				out("ACKONLINE");
				// Only the first reply from each IP adds an entry and triggers a list refresh;
				// repeats are ignored.
				if(sendA!=null && !sendA.userMap.containsKey(msg.getSendUserIp())){
					sendA.userMap.put(msg.getSendUserIp(), msg.getSendUser());
					sendA.handler.sendEmptyMessage(UPDATEONLINE);
				}
			}
			break;
			case CMD_FILEINFO:{
				out("FILEINFO");
				FileInfo fi = (FileInfo)msg.getBody();
				// Only files with a positive size are accepted; the acknowledgement goes back to
				// the sender before the receive activity is told.
				if(fi != null && fi.fileSize > 0){
					out(fi.fileName);
					out("size: "+fi.fileSize);
					setNewFileName(fi.fileName);
					fileSize = fi.fileSize;
					ackFileInfo(msg.getSendUserIp());
					Tips(Tools.RECACTIVITY, Tools.RECFILEINFO, fi);
				}
			}
			break;
			case CMD_ACKFILEINFO:{
				out("ACKFILEINFO");
				// The acknowledging peer's IP becomes the SENDFILE target, which makes the send
				// activity open the TCP transfer.
				notifySendFile(msg.getSendUserIp());
			}
			break;
		}
	}
	
	/**
	 * Picks a name not yet present in newsavepath and stores it in newfileName: if "photo.jpg"
	 * exists it tries "photo(1).jpg", then "photo(2).jpg"; "readme" becomes "readme(1)", and
	 * "a.tar.gz" becomes "a.tar(1).gz" because the last dot is used.
	 */
	public void setNewFileName(String fileName){
		File file = new File(newsavepath+"/"+fileName);
		if(file!=null && file.exists()){
			int n = 1;
			while(true){
				int p = fileName.lastIndexOf(".");
				String newFileName;
				if(p == -1){
					newFileName = fileName+"("+n+")";
				}else{
					newFileName = fileName.substring(0, p)+"("+n+")"+fileName.substring(p);
				}
				file = new File(newsavepath+"/"+newFileName);
				if(file==null || !file.exists()){
					newfileName = newFileName;
					break;
				}
				n++;
			}
		}else{
			newfileName = fileName;
		}
	}
}

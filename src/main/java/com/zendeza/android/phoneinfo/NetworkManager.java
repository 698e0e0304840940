/*
 * Collects connection details for display, choosing between Wi-Fi and mobile data. The constructor
 * looks up the Wi-Fi, telephony and connectivity services and stores the mobile and Wi-Fi
 * NetworkInfo and the current WifiInfo. The state checks and Wi-Fi details read those stored
 * objects rather than asking again, while the telephony fields are fetched on each call.
 * getNetworkType tells a caller which of the two five-element String arrays to request, and each
 * array uses fixed positions that the caller maps to labels. The private helpers name the cellular
 * technology, pick an IPv4 address from the interface list and turn the packed Wi-Fi address into
 * dotted text.
 */
package com.zendeza.android.phoneinfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkManager {
	private WifiManager mWifiMgr;
	private TelephonyManager mTeleMgr;
	private ConnectivityManager mConnMgr;
	
	private NetworkInfo cell_cx;
	private NetworkInfo wifi_cx;
	private WifiInfo wifi_info;
	
	
	public NetworkManager(Context context){
		mWifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    	mTeleMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	mConnMgr=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	
    	// Stored once here; getNetworkType and getTelephoneInfo read these same objects, so a new
    	// NetworkManager is needed to look at the connections again.
    	cell_cx= mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    	wifi_cx= mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	wifi_info = mWifiMgr.getConnectionInfo();
	}
	
	/**
	 * Result of getNetworkType; NETWORK_UNKNOWN means neither stored connection reports CONNECTED.
	 */
	enum NetworkType{
		NETWORK_WIFI,
		NETWORK_TELEPHONE,
		NETWORK_UNKNOWN
	}
	
	public NetworkType getNetworkType(){
		NetworkType nt=NetworkType.NETWORK_UNKNOWN;
		// Wi-Fi is tested first, so when both Wi-Fi and mobile are connected the answer is
		// NETWORK_WIFI.
		if(wifi_cx!=null && wifi_cx.getState() == NetworkInfo.State.CONNECTED){
			nt = NetworkType.NETWORK_WIFI;
		}else if(cell_cx!=null && cell_cx.getState() == NetworkInfo.State.CONNECTED){
			nt = NetworkType.NETWORK_TELEPHONE;
		}
		
		return nt;
	}
	
	public String[] getTelephoneInfo(){
		// Positions: 0 operator name plus technology and an optional roaming suffix, 1 SIM serial,
		// 2 network country ISO code, 3 detailed mobile state, 4 first non-loopback IPv4 address.
		String[] str = new String[5];
		str[0]=mTeleMgr.getNetworkOperatorName()+" "+getCellularType(mTeleMgr.getNetworkType());
		if(mTeleMgr.isNetworkRoaming()){
			str[0]+="漫游中  ";
		}
		
		str[1]=mTeleMgr.getSimSerialNumber();
		str[2]=mTeleMgr.getNetworkCountryIso();
		str[3]=cell_cx.getDetailedState().toString();
		str[4]=getLocalIpAddress();
		
		return str;
	}
	
	public String[] getWifiInfo(){
		// Positions: 0 the fixed type label, 1 SSID, 2 BSSID, 3 MAC address, 4 dotted IPv4
		// address.
		String[] str = new String[5];
		str[0]="Wi-Fi";
		//ssid
		str[1]=wifi_info.getSSID();
		str[2]=wifi_info.getBSSID();
		str[3]=wifi_info.getMacAddress();
		str[4]=intToIp(wifi_info.getIpAddress());
		return str;
	}
	
    /**
     * Walks every interface in enumeration order and returns the first IPv4 address that is not
     * loopback; returns null when none is found or when listing the interfaces throws
     * SocketException.
     */
    private String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {

                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("WifiPreference IpAddress", ex.toString());
        }

        return null;
    }
    
    private String getCellularType(int networkType)
    {
    	// Any technology other than the three below leaves the empty string, so only the operator
    	// name is shown; each label carries its own leading space.
    	String type = "";
    	switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
				type = " GPRS";
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				type = " EDGE";
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				type = " UMTS";
				break;
		}

		return type;
    }
    
	/**
	 * The packed address holds its first octet in the lowest byte. For 0x0100A8C0 the bytes taken
	 * low to high are 0xC0, 0xA8, 0x00, 0x01, giving 192.168.0.1. Masking with 0xFF after each
	 * shift keeps a negative int, whose top octet is 128 or more, from producing negative numbers.
	 */
	private String intToIp(int ip) {
        return new StringBuilder()
                      .append( ip & 0xFF ).append( "." )
                      .append( (ip >> 8) & 0xFF ).append( "." )
                      .append( (ip >> 16) & 0xFF ).append( "." )
                      .append( (ip >> 24) & 0xFF ).toString();
    }
}

/*
 * Updates the shared flags ParamGlobal.netConnect and ParamGlobal.is_Wifi whenever a connectivity
 * broadcast arrives, by checking the Wi-Fi state and then the mobile state. is_Wifi becomes 1 for
 * Wi-Fi and 2 for mobile, and when neither is connected netConnect is set to false and is_Wifi to
 * 0.
 */
package com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

import global.ParamGlobal;

public class NetBroadCastReceiver extends BroadcastReceiver {

	private static String Net_Connect = "com.Net_Connect";

	@Override
	public void onReceive(Context context, Intent intent) {

		 	boolean success = false;   
		    ConnectivityManager cm = (ConnectivityManager)   
		     context.getSystemService(Context.CONNECTIVITY_SERVICE);   
		       
		    // Devices without a given radio return null for that network type
		    NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		    State wifi = wifiInfo != null ? wifiInfo.getState() : null;
		    if(wifi == NetworkInfo.State.CONNECTED) {   
		    	success = true;
		    	ParamGlobal.netConnect = true;
		    	ParamGlobal.is_Wifi = 1;   
		    }   
		      
		    // Mobile is checked after Wi-Fi, so when both report CONNECTED, is_Wifi ends at 2, not
		    // 1.
		    NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		    State mobile = mobileInfo != null ? mobileInfo.getState() : null;
		    if(mobile == NetworkInfo.State.CONNECTED) {   
		    	success = true;
		    	ParamGlobal.netConnect = true;
		    	ParamGlobal.is_Wifi = 2;  
		    }   
		    
		    // success stays false only when neither network state is CONNECTED, including when
		    // both are null.
		    if(!success){
		    	ParamGlobal.netConnect = false;  
		    	ParamGlobal.is_Wifi = 0; 
		    }
	}

}

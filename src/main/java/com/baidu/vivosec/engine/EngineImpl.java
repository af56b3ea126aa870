/*
 * Holds one process-wide engine built from the first Context passed in, and forwards setup calls
 * to DnsManager and to the helper object that DnsManager.getFI returns. init registers a
 * connectivity-change filter through that helper, then initializes DnsManager. unload unregisters
 * the same filter object, so it does nothing unless init has run first. Keys and the package name
 * live in static fields that other classes read.
 */
package com.baidu.vivosec.engine;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.baidu.vivosec.ac.FI;
import com.baidu.vivosec.x5.dns2.DnsManager;
import com.baidu.vivosec.x5.dns2.DnsManager2;
import com.baidu.vivosec.x5.dns2.StatCounter;

public class EngineImpl {

	private static EngineImpl instance;
	
	/**
	 * 初始化时传入的Context
	 */
	private Context context;

	/**
	 * 网络变化广播的IntentFilter
	 */
	private IntentFilter receiverFilter;
	
	public static String sAppkey    = "";
	public static String sSecKey 	= "";
	
	/**
	 * Engine套壳类
	 * @param context context
	 */
	private EngineImpl(Context context) {
		
		this.context = context;
	}
	
	public synchronized static EngineImpl getInstance(Context context) {
		
		// Only the first call builds the instance, so the Context passed on later calls is
		// ignored.
		if (instance == null) {
			instance = new EngineImpl(context);
		}
		return instance;
	}
	
	public void setSecurityVerifyInfo(String appKey, String secretKey) {
		
		// The values are static, so every user of the class sees the latest pair; both are empty
		// strings until this is called.
		sAppkey = appKey;
		sSecKey = secretKey;
	}
	
	public void setPkgNameVersion(String pkgName, String version) {
		
		// A null or empty name leaves the default package name in MyApplication unchanged.
		if (!TextUtils.isEmpty(pkgName)) {
			MyApplication.packageName = pkgName;
		}
		
	}
	
	@SuppressWarnings("unused")
	public void setRunStatus(int status) {
	}
	
	/**
	 * 
	 * @param paramInt not use
	 * @param paramBoolean not use
	 * @return true
	 */
	public synchronized boolean init(int paramInt, boolean paramBoolean) {
		FI cp = DnsManager.getFI();
		if (cp != null) {
			// The filter is built once and reused, so unload passes the very object that init
			// registered.
			if (receiverFilter == null)
				receiverFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			cp.r(MyApplication.packageName, receiverFilter, "com.baidu.vivosec.x5.receiver.ReceiverWork", "doNetChanged");
		}

		// This runs whether or not the helper exists, so DNS setup does not depend on the receiver
		// registration.
		DnsManager.initialize(context);
		return true;
	}
	
	public void unload() {
		FI cp = DnsManager.getFI();
		if (cp != null) {
			if (receiverFilter != null)
				cp.ur(MyApplication.packageName, receiverFilter, "com.baidu.vivosec.x5.receiver.ReceiverWork", "doNetChanged");
		}
	}

	@SuppressWarnings("unused")
	public void setBusy(boolean bool) {
		// Any failure in the helper is swallowed, so callers never see an exception from this
		// call.
		try {
			FI cp = DnsManager.getFI();
			if(cp != null) {
				cp.sp(MyApplication.packageName, bool);
			}
		} catch (Throwable localThrowable) {
		}
	}

	@SuppressWarnings("unused")
	public int getDnsIPStatus() {
		return DnsManager2.runDnsDetection(context);
	}

	@SuppressWarnings("unused")
	public int getDnsIPStatus(int updateDnsList) {
		return StatCounter.getStatus(context, updateDnsList);
	}
}

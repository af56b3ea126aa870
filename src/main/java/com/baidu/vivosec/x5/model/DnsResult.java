package com.baidu.vivosec.x5.model;

import com.baidu.vivosec.x5.device.AppLogger;
import com.baidu.vivosec.x5.device.DeviceInfo;

public class DnsResult {
	public long startTime;
	public long endTime;
	public String host;
	public String[] localIps;
	public int httpStatus;
	public int status;
	public String[] httpIps;
	public String[] ipv4;
	public String[] ipv6;
	public int type;

	public int ttl;

	public int queryType;

	private boolean httpFinished = false;
	private boolean localFinished = false;
	private boolean woken = false;
	public long timestamp;

	public synchronized boolean isLocalFinished() {
		return localFinished;
	}

	public synchronized boolean isHttpFinished() {
		return httpFinished;
	}

	// returns whether the other side had already finished
	public synchronized boolean markLocalFinished() {
		AppLogger.log("localdone");
		localFinished = true;
		return httpFinished;
	}

	public synchronized boolean markHttpFinished() {
		httpFinished = true;
		AppLogger.log("httpDone");
		return localFinished;
	}

	// ends await(); a wake that comes before the wait is kept
	public synchronized void wake() {
		woken = true;
		notifyAll();
	}

	// waits for wake(), at most limitMs
	public synchronized void await(long limitMs) throws InterruptedException {
		for (long end = System.currentTimeMillis() + limitMs, left = limitMs; !woken && left > 0;
				left = end - System.currentTimeMillis()) {
			wait(left);
		}
	}

	public String getIpv4Text() {
		return DeviceInfo.joinWithComma(ipv4, "");
	}

	public String getIpv6Text() {
		return DeviceInfo.joinWithComma(ipv6, "");
	}

	@Override
	public String toString() {
		return host + ":" + ttl + ":" + getIpv4Text() + ":" + getIpv6Text()
				+ ":" + startTime + ":" + endTime;
	}

	public String getFirstIpv4() {
		if (ipv4 != null && ipv4.length > 0 && ipv4[0] != null) {
			return ipv4[0];
		}
		return "";
	}

	public String getFirstIpv6() {
		if (ipv6 != null && ipv6.length > 0 && ipv6[0] != null) {
			return ipv6[0];
		}
		return "";
	}

}

/*
 * Holds the outcome of resolving one host two ways, server IPs and system IPs, each with its
 * elapsed time. The two finish flags and the wake flag are guarded by this object's monitor. Each
 * side marks itself finished and learns whether the other already had, while a waiting thread
 * blocks in await until wake or a time limit. The string helpers format the IP arrays for logging
 * and reporting.
 */
package com.baidu.vivosec.x5.model;

import com.baidu.vivosec.x5.device.AppLogger;
import com.baidu.vivosec.x5.device.DeviceInfo;

public class DnsResult {
	public long serverElapsed;
	public long systemElapsed;
	public String host;
	public String[] fallbackIps;
	public int httpStatus;
	public int status;
	public String[] dnsServers;
	public String[] serverIps;
	public String[] systemIps;
	public int type;

	public int networkType;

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
		// When both mark methods are called, exactly one of them returns true, the one called
		// second, because every flag write and read happens under the same lock.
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
		// Recomputes the remaining time after each wakeup, so a notify without wake keeps waiting,
		// and a limit of 0 or less returns at once. E.g. with a limit of 2000 and a wakeup after
		// 500 ms, it waits another 1500 ms. woken is never reset, so after one wake every later
		// await returns immediately.
		for (long end = System.currentTimeMillis() + limitMs, left = limitMs; !woken && left > 0;
				left = end - System.currentTimeMillis()) {
			wait(left);
		}
	}

	public String getServerIpsText() {
		return DeviceInfo.joinWithComma(serverIps, "");
	}

	public String getSystemIpsText() {
		return DeviceInfo.joinWithComma(systemIps, "");
	}

	@Override
	public String toString() {
		return host + ":" + networkType + ":" + getServerIpsText() + ":" + getSystemIpsText()
				+ ":" + serverElapsed + ":" + systemElapsed;
	}

	/**
	 * Returns "" rather than null when there is no usable first entry, so callers can concatenate
	 * it directly.
	 */
	public String getFirstServerIp() {
		if (serverIps != null && serverIps.length > 0 && serverIps[0] != null) {
			return serverIps[0];
		}
		return "";
	}

	public String getFirstSystemIp() {
		if (systemIps != null && systemIps.length > 0 && systemIps[0] != null) {
			return systemIps[0];
		}
		return "";
	}

}

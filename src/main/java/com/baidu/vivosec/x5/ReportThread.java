/*
 * Sends one report for a finished DnsTask under event 1040103. The report holds server and system
 * addresses, ping results, timings, the DNS server list and extras in a JSON object with numeric
 * string keys. Any failure while building or sending the report is swallowed.
 */
package com.baidu.vivosec.x5;

import android.text.TextUtils;

import com.baidu.vivosec.x5.model.DnsTask;
import com.baidu.vivosec.x5.dns2.DnsManager;
import com.baidu.vivosec.x5.dns2.NetUtils;
import com.baidu.vivosec.x5.dns2.PingUtil;

import org.json.JSONObject;

/**
 * 上报dns解析结果
 */
final class ReportThread extends Thread {
	final DnsTask task;
	final DnsResolver resolver;

	ReportThread(DnsResolver resolver, DnsTask task) {
		super();
		this.resolver = resolver;
		this.task = task;
	}

	@Override
	public final void run() {
		String s1 = (task.serverIps != null && task.serverIps.length > 0 && task.serverIps[0] != null) ? task.serverIps[0]
				: "";
		String s2 = (task.localIps != null && task.localIps.length > 0 && task.localIps[0] != null) ? task.localIps[0]
				: "";

		int xx_ping = -1;
		int lbd_ping = -1;

		if (!TextUtils.isEmpty(s1) && !s1.equals(s2)) {
			xx_ping = PingUtil.ping(s1);
			lbd_ping = PingUtil.ping(s2);
		}

		JSONObject data = new JSONObject();
		try {
			data.put("0", task.host);
			data.put("1", task.networkType);

			data.put("2", NetUtils.toJsonArray(task.serverIps));
			data.put("3", xx_ping);

			data.put("4", NetUtils.toJsonArray(task.localIps));
			data.put("5", lbd_ping);

			data.put("6", task.serverElapsed);
			data.put("7", task.localElapsed);
			data.put("8", task.startTime);
			data.put("9", NetUtils.toJsonArray(task.dnsServers));
			
			data.put("10", NetUtils.toJsonArray(task.extras));
			
			DnsManager.report(resolver.appContext, "1040103", data);
		} catch (Throwable e) {
		}
	}
}

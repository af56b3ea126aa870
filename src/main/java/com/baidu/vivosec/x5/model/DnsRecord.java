/*
 * Holds one lookup answer for a host: its IP strings, record type, TTL in seconds and an absolute
 * expiry in epoch milliseconds. The JSON constructor derives expireTime from the TTL at parse
 * time, and isExpired compares it with the clock.
 */
package com.baidu.vivosec.x5.model;

import com.baidu.vivosec.x5.device.AppLogger;
import com.baidu.vivosec.x5.device.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DnsRecord {

	public long rowId;

	public String host;

	public String[] ips;

	public int type;

	public int ttl;

	public int queryType;

	public long expireTime = -1;

	public DnsRecord() {
		super();
	}

	/**
	 * Expects an "ips" array and an integer "ttl". If either is missing, the exception is only
	 * logged and expireTime stays -1, so the record counts as expired. E.g. ttl 300 parsed at time
	 * T gives expireTime T+300000.
	 */
	public DnsRecord(String host, JSONObject ob) {
		this.host = host;
		try {
			JSONArray jsonArray = ob.getJSONArray("ips");
			ips = new String[jsonArray.length()];
			for (int i = 0; i < jsonArray.length(); i++) {
				ips[i] = jsonArray.optString(i);
			}
			ttl = ob.getInt("ttl");
			queryType = ob.optInt("queryType");
			expireTime = System.currentTimeMillis() + ttl * 1000;
		} catch (JSONException e) {
			AppLogger.logThrowable(e);
		}
	}

	public String joinIps() {
		return DeviceInfo.joinWithComma(ips, "");
	}

	/**
	 * Only the first element is checked for null.
	 */
	public boolean hasIps() {
		return ips != null && ips.length > 0 && ips[0] != null;
	}

	/**
	 * A record with expireTime -1 is always expired; a time exactly equal to the current
	 * millisecond still counts as valid.
	 */
	public boolean isExpired() {
		if (System.currentTimeMillis() > expireTime) {
			return true;
		}
		return false;
	}

}

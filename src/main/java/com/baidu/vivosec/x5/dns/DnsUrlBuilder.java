/*
 * Builds a request URL for one API path, carrying the base URL, app key, timestamp in seconds and
 * signature as query parameters. The request content goes last as skey: it is encrypted with a key
 * derived from the device identity, Base64-encoded, then URL-encoded.
 */
package com.baidu.vivosec.x5.dns;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.baidu.vivosec.x5.dns2.BytesEncoder;
import com.baidu.vivosec.x5.dns2.CipherUtil;
import com.baidu.vivosec.x5.dns2.DeviceIdentity;
import com.baidu.vivosec.x5.dns2.DnsManager;

import java.net.URLEncoder;

/**
 * Builds signed request URLs for the DNS service.
 */
public final class DnsUrlBuilder {

	/**
	 * Stays empty until DnsManager reports a non-empty base URL; once set, this instance reuses
	 * it.
	 */
	private String baseUrl = "";

	private DnsUrlBuilder() {
	}

	public static synchronized DnsUrlBuilder getInstance() {
		return new DnsUrlBuilder();
	}

	final String buildUrl(Context context, String api, String content) {
		String appKey = DnsManager.getAppKey();
		String appSecret = DnsManager.getAppSecret();
		long timestamp = System.currentTimeMillis() / 1000;
		String sign = "";
		try {
			// On failure sign stays empty, and the URL is still built with an empty sign
			// parameter.
			sign = DnsManager.sign(appKey, appSecret, timestamp);
		} catch (Throwable e) {
		}

		StringBuilder sb = new StringBuilder();
		if (TextUtils.isEmpty(baseUrl)) {
			String baseUrl = DnsManager.getBaseUrl();
			if (!TextUtils.isEmpty(baseUrl)) {
				this.baseUrl = baseUrl;
			}
		}
		sb.append(baseUrl).append(api).append("?appkey=").append(appKey).append("&timestamp=").append(timestamp)
				.append("&sign=").append(sign);
		sb.append("&skey=");
		String pskString = BytesEncoder.encode(DeviceIdentity.getId(context));
		byte[] encodedBytes = CipherUtil.encrypt(content.getBytes(), pskString.getBytes());
		String encodedString = Base64.encodeToString(encodedBytes, Base64.DEFAULT);
		// URL-encoding is needed because Base64 output can hold '+', '/', '=' and line breaks.
		sb.append(URLEncoder.encode(encodedString));
		return sb.toString();
	}
}

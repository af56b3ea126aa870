/*
 * Sends a form POST or a GET through one HttpDnsClient to a map of candidate URLs. Each URL is
 * tried with its Host value in the map's iteration order until one returns a non-null body.
 * Network use is first gated by a background-request check; when that check refuses, both methods
 * return an empty string without contacting any server. Timeouts set here are forwarded to the
 * client and apply to every later request.
 */
package com.baidu.vivosec.x5.dns;

import android.content.Context;
import android.os.Handler;

import com.baidu.vivosec.x5.device.AppLogger;
import com.baidu.vivosec.x5.device.PrivacyProxy;

import java.util.Iterator;
import java.util.Map;

public class DnsRequester {

	protected HttpDnsClient client; // http请求器
	private Handler handler;
	protected Context context;

	public DnsRequester(Context context, Handler handler) {
		client = new HttpDnsClient(context);
		this.context = context;
		this.handler = handler;
	}

	public void setConnectTimeout(int seconds) {
		client.setConnectTimeoutSeconds(seconds);
	}

	public void setReadTimeout(int seconds) {
		client.setReadTimeoutSeconds(seconds);
	}

	/**
	 * Keys are URLs and values are the Host header to send, where an empty value means no
	 * override. The first non-null body wins. If attempts threw, the last caught Throwable is
	 * rethrown; if all returned null without throwing, null comes back. An empty map throws here,
	 * whereas getForm returns null for one.
	 */
	protected String postForm(Map<String, String> urlToPost, byte[] postData)
			throws Throwable {
		String res = null;
		if (urlToPost == null || urlToPost.size() <= 0) {
			throw new IllegalArgumentException("postToServerForm request null");
		} else if (!PrivacyProxy.canRequestNetBackground(context)) {
			AppLogger.log("Can not RequestNetBackground");
			res = "";
		} else {
			Iterator<Map.Entry<String, String>> it = urlToPost.entrySet()
					.iterator();
			Throwable exp = null;
			String url, domain;
			while (it.hasNext() && res == null) {
				Map.Entry<String, String> entry = it.next();
				url = entry.getKey();
				domain = entry.getValue();
				try {
					res = client.postRequest(url, domain, postData);
					if (res != null) {
						return res;
					}
				} catch (Throwable e) {
					exp = e;
					AppLogger.logThrowable(e);
				}
			}
			if (exp != null) {
				throw exp;
			}
		}
		return res;

	}

	/**
	 * Same failover loop as postForm but with GET and no body; exceptions from earlier URLs are
	 * kept only for the final rethrow, so a later success hides them.
	 */
	public String getForm(Map<String, String> url) throws Throwable {
		String res = null;
		if (url == null || url.size() <= 0) {
			return null;
		} else if (!PrivacyProxy.canRequestNetBackground(context)) {
			AppLogger.log("Can not RequestNetBackground");
			res = "";
		} else {
			Iterator<Map.Entry<String, String>> it = url.entrySet().iterator();
			Throwable exp = null;
			String urlStr, domain;
			while (it.hasNext() && res == null) {
				Map.Entry<String, String> entry = it.next();
				urlStr = entry.getKey();
				domain = entry.getValue();
				try {
					res = client.getRequest(urlStr, domain);
					if (res != null) {
						return res;
					}
				} catch (Throwable e) {
					exp = e;
					AppLogger.logThrowable(e);
				}

			}
			if (exp != null) {
				throw exp;
			}
		}
		return res;

	}

}

/*
 * Resolves a URL's host to IP addresses and returns copies of the URL with the host replaced by
 * each address. A lookup first tries an in-memory cache, then a database cache. On a miss it races
 * a server query thread against a system resolver thread, and the caller waits up to 15 seconds on
 * the shared DnsTask. Each outcome bumps a DnsPrefs counter keyed by a code, and once both threads
 * finish, a ReportThread is started. The resolver is a lazily built singleton whose caches the
 * worker threads share.
 */
package com.baidu.vivosec.x5;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.baidu.vivosec.x5.cache.DnsRecordDb;
import com.baidu.vivosec.x5.cache.MemoryCache;
import com.baidu.vivosec.x5.model.DnsRecord;
import com.baidu.vivosec.x5.model.DnsTask;
import com.baidu.vivosec.x5.dns2.DnsManager;
import com.baidu.vivosec.x5.dns2.DnsPrefs;
import com.baidu.vivosec.x5.dns2.DnsSession;
import com.baidu.vivosec.x5.dns2.NetUtils;
import com.baidu.vivosec.x5.dnsquery.DnsQuerier;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * encdns解析类
 */
public final class DnsResolver {

	private static DnsResolver instance;

	Context appContext;

	private MemoryCache memoryCache;

	private DnsRecordDb hostCache; // 内存未命中，从db里面查。
	private DnsQuerier httpDnsClient;
	private DnsPrefs prefStore;
	private DnsSession session;

	public static SparseArray<Long> queryTimes = new SparseArray<Long>();

	private DnsResolver(Context context) {
		memoryCache = new MemoryCache();
		hostCache = DnsRecordDb.getInstance(context);
		// The application context is kept for the DnsPrefs instances and worker threads that are
		// created later.
		appContext = context.getApplicationContext();
		httpDnsClient = new DnsQuerier(context);
		try {
			prefStore = new DnsPrefs(context);
		} catch (Throwable e) {
		}
		session = new DnsSession();
	}

	public synchronized static DnsResolver getInstance(Context context) {
		// Only the first caller's Context builds the caches; later arguments are ignored.
		if (instance == null) {
			instance = new DnsResolver(context);
		}
		return instance;
	}

	/**
	 * 解析域名，若存在有效缓存，则直接返回，否则，调用http dns接口解析
	 * <p/>
	 * 非法URL返回-5；返回值大于0时，map为IP替换后的URL到原域名的映射。
	 */
	public final Pair<Integer, Map<String, String>> resolveUrl(String url) {
		URL u = null;
		HashMap<String, String> ips2hosts = new HashMap<String, String>();
		try {
			u = new URL(url);
		} catch (Throwable e) {
			return new Pair<Integer, Map<String, String>>(-5, ips2hosts);
		}
		String host = u.getHost(); // only support host now
		// A domain name that is not an IPv4 literal is appended once to the host list saved in
		// DnsPrefs. Example: with saved list [a.com] and host b.com, the list becomes [a.com,
		// b.com]; a second b.com is skipped.
		if (NetUtils.isDomainName(host) && !NetUtils.isIpv4(host)) {
			DnsPrefs prefs = null;
			try {
				prefs = new DnsPrefs(appContext);
			} catch (Throwable e) {
			}
			String[] arrayDnsData = prefs.loadDnsList();
			List<String> lst = new ArrayList<String>();
			if (arrayDnsData != null && arrayDnsData.length > 0) {
				lst.addAll(Arrays.asList(arrayDnsData));
			}
			if (!lst.contains(host)) {
				lst.add(host);
				String[] arr = new String[lst.size()];
				arr = lst.toArray(arr);
				prefs.saveDnsList(arr);
			}
		}

		// Codes are 1 for cache, server or offline system results, 2 for the system fallback, 3
		// for an IPv4 literal, -1 for a non-domain, -2 for offline with no result, and -4 when
		// nothing arrived.
		Pair<Integer, String[]> ips = resolveAddresses(host); // core routine.
		
		int rc= ips.first.intValue();
		// A code of zero or below leaves the map empty.
		if (rc > 0) {
			String[] ipArray = ips.second;
			for (String ip : ipArray) {
				String ipUrl = url.replaceFirst(host, ip.indexOf(':') >= 0 ? "[" + ip + "]" : ip);
				ips2hosts.put(ipUrl, host);
			}
		}
		Pair<Integer, Map<String, String>> pair = new Pair<Integer, Map<String, String>>(rc, ips2hosts);
		return pair;
	}

	private Pair<Integer, String[]> resolveAddresses(String hostname) {

		hostname = NetUtils.stripLineBreaks(hostname);
		Pair<Integer, String[]> pair = null;

		if (NetUtils.isDomainName(hostname)) { // is host xxx.xxx
			// An IPv4 literal needs no lookup, so code 3 returns the input itself.
			if (NetUtils.isIpv4(hostname)) {
				prefStore.setRetryCount("3", prefStore.getRetryCount("3") + 1);
				String[] ips = { hostname };
				pair = Pair.create(3, ips);
			} else { //hostname is not ip
				final int networkType = NetUtils.getNetworkType(appContext);
				// With no network, only the system resolver is tried and both caches are bypassed.
				if (networkType == -1) { // 断网
					String[] ips = lookupAddresses(hostname);
					if (ips == null) {
						prefStore.setRetryCount("-2", prefStore.getRetryCount("-2") + 1);
						pair = Pair.create(-2, null);
					} else {
						prefStore.setRetryCount("2", prefStore.getRetryCount("2") + 1);
						pair = Pair.create(1, ips);
					}
				} else {
					// Cache entries are kept per network type, so the same host on different
					// networks is stored apart; for example, a.com on type 1 uses the key
					// "a.com:1".
					String cacheKey = hostname + ":" + networkType;
					MemoryCache.Entry inmemoryDnsCache = memoryCache.entries.lookup(cacheKey);

					// An expired memory entry is treated as a miss.
					DnsRecord hit = (inmemoryDnsCache == null || inmemoryDnsCache.expireTime < System
							.currentTimeMillis()) ? null : inmemoryDnsCache.record;

					if (hit != null) { // 内存命中
						// A copy is returned so the caller cannot change the cached array.
						String[] ips = hit.ips.clone();
						prefStore.setRetryCount("0", prefStore.getRetryCount("0") + 1);
						pair = Pair.create(1, ips);
					} else {

						DnsRecord record = hostCache.query(hostname, networkType); // 从db查
						if (record != null
								&& System.currentTimeMillis() <= record.expireTime) { // db命中
							String[] ips = record.ips.clone();
							// A valid database hit is promoted into memory, so the next call skips
							// the database.
							memoryCache.put(cacheKey, record); // return to memoryCache
							
							prefStore.setRetryCount("0", prefStore.getRetryCount("0") + 1);
							pair = Pair.create(1, ips);
						} else {

							// An expired record is deleted before the new query stores a fresh
							// one.
							if (record != null)
								hostCache.delete(record.id); // drop the snapshot
							DnsTask task = new DnsTask();

							task.host = hostname;
							task.networkType = networkType;

							task.state = 0;

							// Both lookups run at once. Either thread's wake, or 15 s, ends the
							// wait below.
							startQueryThread(task); // 请求lbd
							startRefreshThread(task); // 系统DNS解析

							try {

								synchronized (task) {
									// Only this task's threads wake it, and woken keeps a wake that
									// comes before the wait. The task fields are read as they stand
									// at that moment.
									for (long end = System.currentTimeMillis() + 15000, left = 15000; !task.woken && left > 0;
											left = end - System.currentTimeMillis()) {
										task.wait(left);
									}
								}

							} catch (Throwable e) {
							}

							int rc = -4;
							String[] ips = null;

							// A server success wins even if the system lookup also finished.
							// Otherwise the system addresses are used, and -4 stays when neither
							// produced any.
							if (task.serverResult == 1) {
								rc = 1;
								ips = task.serverIps;
							} else {

								// If the system lookup is still running after the wait, its time
								// is recorded as the full 15000 ms.
								if (!task.isLocalDone()) { // 超时
									task.localElapsed = 15000;
									
									prefStore.setRetryCount("-6", prefStore.getRetryCount("-6") + 1);
								}

								if (task.localIps != null && task.localIps.length > 0) {
									rc = 2;
									ips = task.localIps;
								}
							}
							
							pair = Pair.create(rc, ips);
						}
					}
				}
			}
		} else {
			prefStore.setRetryCount("-1", prefStore.getRetryCount("-1") + 1);
			pair = Pair.create(-1, null);
		}
		return pair;
	}

	/**
	 * 系统DNS解析
	 */
	private Thread startRefreshThread(final DnsTask task) {
		Thread thread = null;
		try {
			thread = new Thread() {

				@Override
				public final void run() {

					final long now = System.currentTimeMillis();
					// This is null when the system resolver fails, because lookupAddresses
					// swallows the exception.
					task.localIps = lookupAddresses(task.host);

					final long elapsed = System.currentTimeMillis() - now;

					task.localElapsed = elapsed;
					task.startTime = now;
					// Marked before the caller is woken, so it sees the system lookup done. Marking
					// gives whether the server was already done, so only the second thread reports.
					boolean serverDone = task.markLocalDone();

					// When the system lookup found nothing, this thread does not wake the caller;
					// the server thread or the 15 s timeout must do it.
					if (task.localIps != null && task.localIps.length > 0) {
						DnsPrefs refreshPrefs = null;
						try {
							refreshPrefs = new DnsPrefs(appContext);
						} catch (Throwable e) {
						}
						// The hold-back threshold comes from prefs keys, with defaults of 700 ms
						// on Wi-Fi and 950 ms otherwise.
						int LbdFirstReceiveDelay = NetUtils
								.getNetworkType(appContext) == ConnectivityManager.TYPE_WIFI ? refreshPrefs.prefs.getInt("d_p_c_w_t", 700) : refreshPrefs.prefs.getInt("d_p_c_3g_t", 950);
						// Delaying the wake gives the server answer a chance to arrive first.
						// Example: on Wi-Fi with the 700 ms default and a 200 ms system lookup,
						// the thread sleeps 500 ms before waking the caller.
						if (!task.isServerDone() && elapsed < LbdFirstReceiveDelay) {  // 还有时间让lbd第一个包回来
							try {
								sleep(LbdFirstReceiveDelay - elapsed);
							} catch (InterruptedException e) {
							}
						}

						try {

							synchronized (task) {
								task.woken = true;
								task.notifyAll();
							}
						} catch (Throwable e1) {
						}
					}

					// This thread reports only when the server thread had already marked itself
					// done.
					if (serverDone) {
						try {
							new ReportThread(DnsResolver.this, task).start();
						} catch (Throwable e) {
						}
					}
				}
			};
			thread.start();
		} catch (Throwable e) {
		}
		return thread;
	}

	/**
	 * 查询lbd
	 */
	private Thread startQueryThread(final DnsTask task) {
		Thread thread = null;
		try {

			thread = new Thread() {

				@Override
				public final void run() {

					try {
						final long now = System.currentTimeMillis();
						// The first query passes false; any result other than 1 triggers a second
						// query that passes true.
						Pair<Integer, ?> pair = httpDnsClient.queryServers(
								new String[] { task.host }, false);
						
						if (((Integer) pair.first).intValue() != 1) // 未获取到当前重试一次。
							pair = httpDnsClient.queryServers(
									new String[] { task.host }, true);

						// The server list is captured for the report whatever the outcome.
						task.dnsServers = getDnsServers();
						
						if (((Integer) pair.first).intValue() == 1) { // lbd返回正常
							
							prefStore.setRetryCount("1", prefStore.getRetryCount("1") + 1);
							task.serverResult = 1;
							// Only the first returned record is used, and it is stored in both
							// caches under its own network type.
							DnsRecord record = ((ArrayList<DnsRecord>) pair.second)
									.get(0);
							
							hostCache.insert(record);
							memoryCache.put(task.host + ":" + record.networkType, record);

							task.serverIps = record.ips;
							task.serverElapsed = System.currentTimeMillis() - now;
							task.startTime = now;

							boolean localDone = task.markServerDone();

							try {
								synchronized (task) {
									task.woken = true;
									task.notifyAll();
								}
							} catch (Throwable e1) {
							}

							// This thread reports only if the system thread was already done;
							// otherwise that thread reports once it finishes.
							if (localDone) {
								try {
									new ReportThread(DnsResolver.this, task)
											.start();
								} catch (Throwable e) {
								}
							}

						} else { // lbd未返回，或者lbd返回错误

							task.serverResult = ((Integer) pair.first).intValue();
							task.serverElapsed = System.currentTimeMillis() - now;
							task.startTime = now;

							int delayS = 0;
							// Polls once a second for up to 30 s so the report can include the
							// system result if it arrives in time.
							while (!task.isLocalDone() && delayS < 30) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
								}
								++delayS;
							}

							if (task.isLocalDone()) { // 本地解析已完成
								if (task.localIps != null) {
									prefStore.setRetryCount("2", prefStore.getRetryCount("2") + 1);
									if (NetUtils
											.isNetworkConnected(appContext)) {
										// A -3 from the server while the device is online is also
										// reported on its own, as event 1040104.
										if (((Integer) pair.first).intValue() == -3) {

											JSONObject data = new JSONObject();
											try {
												data.put("0", task.host);
												data.put("1", task.networkType);
												DnsManager.report(appContext,
														"1040104",
														data);
											} catch (Throwable ee) {
											}
										}
									}
								} else {
									prefStore.setRetryCount("-7", prefStore.getRetryCount("-7") + 1);
									
									// 本地解析失败也要通知等待线程

									try {

										// With neither server nor system addresses, this wake lets
										// the caller stop before the 15 s timeout.
										synchronized (task) {
											task.woken = true;
											task.notifyAll();
										}
									} catch (Throwable e1) {
									}

								}
							}

							try {
								// On this failure path the report starts after the polling loop
								// ends, whether or not the system lookup finished.
								new ReportThread(DnsResolver.this, task).start();
							} catch (Throwable e) {
							}

						}

					} catch (Throwable e1) {
					}
				}
			};
			thread.start();
		} catch (Throwable e) {
		}
		return thread;
	}

	/**
	 * Falls back to the backup list when the primary is null or empty, and returns null when both
	 * are or on an exception.
	 */
	private static String[] getDnsServers() {
		String[] list = null;
		try {
			List<String> servers = DnsManager.getServerList();
			if (servers == null || servers.size() == 0) {
				servers = DnsManager.getBackupServerList();
			}

			if (servers == null || servers.size() == 0) {
				list = null;
			} else {
				list = new String[servers.size()];
				for (int i = 0; i < servers.size(); i++) {
					String server = (String) servers.get(i);
					// An empty entry leaves a null slot at that index, so positions stay aligned
					// with the source list.
					if (!TextUtils.isEmpty(server))
						list[i] = server;
				}
			}
		} catch (Throwable localThrowable) {
		}
		return list;
	}

	/**
	 * Returns the textual addresses from the system resolver, or null on any failure such as an
	 * unknown host.
	 */
	private static String[] lookupAddresses(String host) {

		String[] array = null;
		try {
			InetAddress[] addresses = InetAddress.getAllByName(host);
			array = new String[addresses.length];
			for (int i = 0; i < addresses.length; i++) {
				array[i] = addresses[i].getHostAddress();
			}
		} catch (Throwable e) {

		}
		return array;
	}
}

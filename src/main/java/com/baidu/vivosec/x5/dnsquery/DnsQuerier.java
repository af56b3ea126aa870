/*
 * Sends a domain list to resolver servers over TCP, one server at a time, and turns the first
 * usable reply into DnsRecords with a status code. queryServers builds the candidate order and
 * walks it. queryServer narrows that walk to one server through the onlyServer field and retries
 * it. The static lastGoodServer holds the server that last succeeded, which is tried first next
 * time. Failures are counted in prefs under keys matching the status codes.
 */
package com.baidu.vivosec.x5.dnsquery;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.baidu.vivosec.x5.device.PrimitiveCodec;
import com.baidu.vivosec.x5.dns2.DnsPrefs;
import com.baidu.vivosec.x5.dns2.NetUtils;
import com.baidu.vivosec.x5.model.DnsRecord;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queries the resolver servers over TCP, trying the last working server first.
 */
public final class DnsQuerier {

	private Context appContext;
	private DnsPrefs prefs;
	/**
	 * Static, so it is shared by all DnsQuerier instances and persists between calls.
	 */
	private static String lastGoodServer = "";
	private DnsCodec codec;

	public DnsQuerier(Context context) {
		this.codec = new DnsCodec();
		this.appContext = context.getApplicationContext();
		try {
			prefs = new DnsPrefs(context);
		} catch (Throwable e) {
		}
	}

	/** When set, the one "host:port" that queryServers asks. */
	private String onlyServer;

	/**
	 * Asks the one server host:port, up to attempts times until it answers; the records it gives
	 * without a query type get queryType. remember keeps it as the last good server.
	 */
	public final Pair<Integer, ArrayList<DnsRecord>> queryServer(boolean remember, String host, int port, String[] domains,
			int attempts, int queryType, boolean initDetect) {
		// Saved so that a probe with remember false cannot change which server later queries try
		// first.
		String keep = lastGoodServer;
		onlyServer = host + ":" + port;
		Pair<Integer, ArrayList<DnsRecord>> res = null;
		try {
			// An attempts value below 1 still makes one try; only status 1 stops the retries
			// early.
			for (int i = 0; i < Math.max(attempts, 1); i++) {
				res = queryServers(domains, initDetect);
				if (res.first == 1) {
					break;
				}
			}
		} finally {
			onlyServer = null;
			if (!remember) {
				lastGoodServer = keep;
			}
		}
		for (DnsRecord record : res.second) {
			if (record.queryType == 0) {
				record.queryType = queryType;
			}
		}
		return res;
	}

	public final Pair<Integer, ArrayList<DnsRecord>> queryServers(String[] domains, boolean initDetect) {

		// Status meanings as set below: -3 no server gave a reply, -2 no network, -4 a server
		// answered but gave no usable records, 1 records found.
		Integer statusCode = -3;

		ArrayList<DnsRecord> records = null;

		try {

			List<String> configuredServers = this.codec.domains != null ? codec.domains : new ArrayList<String>();
			List<String> servers = new ArrayList<String>();
			if (onlyServer != null) {
				servers.add(onlyServer);
			} else {
				// The servers that the policy update found fastest come first.
				List<String> testSites = new com.baidu.vivosec.x5.device.DnsPrefs(appContext).getTestSiteAddresses();
				if (testSites != null) {
					servers.addAll(testSites);
				}
				servers.addAll(configuredServers);
			}

			if (onlyServer == null && !TextUtils.isEmpty(lastGoodServer)) {
				// remove drops only the first match, so a server listed both among the test sites
				// and the configured entries keeps its later copy.
				servers.remove(lastGoodServer);
				servers.add(0, lastGoodServer);
			}
			int serverCount = servers.size();
			String server;
			Socket socket;
			BufferedInputStream dis;
			DataOutputStream dos;
			for (int i = 0; i < serverCount; ++i) {
				server = servers.get(i);

				// The network is checked before each server, so losing it mid-loop stops the walk
				// with -2.
				if (!NetUtils.isNetworkConnected(appContext)) {
					statusCode = -2;
					this.prefs.setRetryCount("-2", this.prefs.getRetryCount("-2") + 1);
					break;
				}

				if (!TextUtils.isEmpty(server)) {

					String[] hostPort = server.split(":");
					// Entries with no colon or more than one, such as bare IPv6 addresses, are
					// skipped.
					if (hostPort != null && hostPort.length == 2) {

						String host = hostPort[0];
						if (TextUtils.isEmpty(host)) {
							continue;
						}

						int port = -1;
						try {
							port = Integer.parseInt(hostPort[1]);
						} catch (NumberFormatException e) {
						}

						if (port == -1) {
							continue;
						}
						socket = new Socket();

						dis = null;

						dos = null;
						try {
							int allTimeout = initDetect ? 10000 : 5000;
							// The budget is split across all entries, including ones skipped
							// later, with a 1000 ms floor; e.g. 5000 ms over 3 servers gives 1666
							// ms each, and over 10 servers gives 1000 ms.
							socket.setSoTimeout(Math.max(allTimeout / serverCount, 1000));
							socket.setTcpNoDelay(true);
							socket.setSendBufferSize(1024);
							socket.setReceiveBufferSize(1024);
							socket.connect(new InetSocketAddress(host, port),
									Math.max(allTimeout / serverCount, 1000));

							dis = new BufferedInputStream(socket.getInputStream());
							dos = new DataOutputStream(socket.getOutputStream());
							// 发送到服务器的报文
							byte[] outData = DnsCodec.buildQueryPacket(domains);
							dos.write(outData);
							dos.flush();
							byte[] packetLenByte = DnsCodec.readUpTo(dis, 6);
							if (packetLenByte.length == 6) {
								// Only header bytes 2 to 5 hold the length; the first two are not
								// checked here.
								packetLenByte = new byte[] { packetLenByte[2], packetLenByte[3], packetLenByte[4],
										packetLenByte[5] };
								int segmentLen = PrimitiveCodec.bytesToInt(packetLenByte);
								if (segmentLen > 0) {
									byte[] statusByte = new byte[1];
									if (dis.read(statusByte) != -1) {
										if (statusByte[0] == 0) {
											statusCode = -4;
											// The status byte counts toward segmentLen, hence the
											// minus one.
											records = parseRecords(DnsCodec.readResponse(dis, segmentLen - 1));
											if (records == null || records.isEmpty()) {
												this.prefs.setRetryCount("-3", this.prefs.getRetryCount("-3") + 1);
											} else {
												lastGoodServer = server;
												statusCode = 1;
											}
											// A zero status ends the walk even when no records
											// came back, so later servers are not asked.
											break;
										} else {
											this.prefs.setRetryCount("-4", this.prefs.getRetryCount("-4") + 1);
										}
									}
								}
							}
						} catch (Throwable e) {
							// Any connect, timeout or read error counts under "-5", and the next
							// server is tried.
							this.prefs.setRetryCount("-5", this.prefs.getRetryCount("-5") + 1);
						} finally {
							NetUtils.closeStream(dis);
							NetUtils.closeStream(dos);
							try {
								socket.close();
							} catch (IOException e) {
							}
						}
					}
				}
			}

		} catch (Throwable e) {
		}

		if (records == null) {
			records = new ArrayList<DnsRecord>();
		}

		return Pair.create(statusCode, records);
	}

	/**
	 * Each top-level key is taken as a domain, and its object becomes a DnsRecord. Records without
	 * a first IP are dropped, and kept ones are tagged with the current network type. Unparsable
	 * JSON gives null, while an entry whose value is not an object ends parsing and returns the
	 * records read so far.
	 */
	private ArrayList<DnsRecord> parseRecords(String jsonData) {
		ArrayList<DnsRecord> ret = null;
		try {
			JSONObject jo = new JSONObject(jsonData);
			ret = new ArrayList<DnsRecord>();
			Iterator<String> keys = jo.keys();
			if (keys != null) {
				String key;
				JSONObject item;
				DnsRecord record;
				boolean valid;
				while (keys.hasNext()) {
					key = keys.next();
					item = jo.getJSONObject(key);
					record = new DnsRecord(key, item);
					valid = record.ips != null && record.ips.length > 0 && record.ips[0] != null;
					if (valid) {
						record.type = NetUtils.getNetworkType(appContext);
						ret.add(record);
					}
				}
			}
		} catch (JSONException e) {
		}
		return ret;
	}

}

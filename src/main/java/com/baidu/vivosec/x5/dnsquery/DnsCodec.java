/*
 * Packs a resolver request into a binary frame and unpacks the reply. A random session key
 * encrypts the JSON request, and that key is itself encrypted with a fixed key. Both go after a
 * six-byte header. Replies use the same key-length, key and payload layout after a header and
 * status byte that the caller reads. The server list is read once, at construction, from a system
 * property.
 */
package com.baidu.vivosec.x5.dnsquery;

import com.baidu.vivosec.x5.MyApplication;
import com.baidu.vivosec.x5.device.PrimitiveCodec;
import com.baidu.vivosec.x5.device.CryptoBridge;
import com.baidu.vivosec.x5.dns2.NetUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the resolver server list and encodes/decodes resolver packets.
 */
public final class DnsCodec {

	/**
	 * Null if loading failed before the list was created; callers fall back to an empty list. An
	 * empty property yields one empty entry, since splitting "" gives a single empty string.
	 */
	List<String> domains;

	public DnsCodec() {
		loadDomains();
	}

	private void loadDomains() {
		try {
			// The encdns servers come from the host's "encdns.servers" property, host:port entries
			JSONArray ja = new JSONArray(System.getProperty("encdns.servers", "").trim().split("\\s*,\\s*"));
			if (domains == null || domains.size() == 0) {
				domains = new ArrayList<String>();
			}
			for (int i = 0; i < ja.length(); i++) {
				String domain = ja.getString(i);
				domains.add(domain);
			}
		} catch (Throwable e) {
		}
	}

	public List<String> getDomains() {
		return domains;
	}

	/**
	 * Header: two bytes (2, 0) followed by 4 bytes payload length (length field
	 * of the encrypted skey + encrypted skey + encrypted request).
	 */
	public static byte[] buildQueryPacket(String[] domains) {
		// Stays null if any step throws, including when the encrypted request is null, so callers
		// get null rather than a partial frame.
		byte[] packetBytes = null;
		try {

			byte[] headerBytes = new byte[6];
			headerBytes[0] = 2;
			headerBytes[1] = 0;

			String skey = NetUtils.randomString();
			byte[] plaintext = encodeRequest(domains, skey);
			byte[] encodedSkeyBytes = CryptoBridge.aesEncrypt(skey.getBytes(), "PRE_SHARED_KEY_PLACEHOLDER".getBytes());
			byte[] skeyLenBytes = PrimitiveCodec.shortToBytes((short) encodedSkeyBytes.length);
			// The length counts everything after the header; e.g. a 32-byte encrypted key and a
			// 48-byte encrypted request give 2 + 32 + 48 = 82.
			byte[] payloadLenBytes = PrimitiveCodec.intToBytes(plaintext.length + encodedSkeyBytes.length + skeyLenBytes.length);
			headerBytes[2] = payloadLenBytes[0];
			headerBytes[3] = payloadLenBytes[1];
			headerBytes[4] = payloadLenBytes[2];
			headerBytes[5] = payloadLenBytes[3];
			packetBytes = PrimitiveCodec.concatBytes(headerBytes, skeyLenBytes, encodedSkeyBytes, plaintext);
		} catch (Throwable t) {
		}

		return packetBytes;
	}

	private static byte[] encodeRequest(String[] domains, String skey) {
		JSONObject jo = new JSONObject();
		JSONArray ja = new JSONArray();
		try {
			for (String domain : domains) {
				ja.put(domain);
			}
			jo.put("method", "resolver");
			jo.put("params", ja);
		} catch (JSONException e) {
		}
		byte[] encryptedBytes = null;
		try {
			encryptedBytes = CryptoBridge.aesEncrypt(jo.toString().getBytes(), skey.getBytes());
		} catch (Throwable e) {
		}
		return encryptedBytes;
	}

	public static String readResponse(BufferedInputStream dis, int segmentLen) throws Exception {
		try {

			String responseFromServer = null;
			// a reply may arrive in several TCP segments: each part is read whole
			byte[] lenByte = readUpTo(dis, 2);
			if (lenByte.length == 2) {
				short skeyLen = PrimitiveCodec.bytesToShort(lenByte);
				// segmentLen excludes the status byte the caller already read; e.g. segmentLen 100
				// with skeyLen 32 leaves 66 bytes of encrypted payload.
				int payloadLen = segmentLen - 2 - skeyLen;
				if (skeyLen < 0 || payloadLen < 0) {
					return null;
				}
				byte[] encodedSkeyBytes = readUpTo(dis, skeyLen);
				if (encodedSkeyBytes.length == skeyLen) {
					byte[] skey = CryptoBridge.aesDecrypt(encodedSkeyBytes, "PRE_SHARED_KEY_PLACEHOLDER".getBytes());
					byte[] payload = readUpTo(dis, payloadLen);
					payload = CryptoBridge.aesDecrypt(payload, skey);
					responseFromServer = new String(payload);
				}
			}
			return responseFromServer;
		} catch (Throwable e) {
		}
		return null;
	}

	/**
	 * Returns fewer bytes than asked when the stream ends first, so callers compare the length. A
	 * length of zero or less returns an empty array, and a socket read timeout surfaces as an
	 * IOException.
	 */
	static byte[] readUpTo(BufferedInputStream in, int length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(buffer, 0, Math.min(buffer.length, remaining));
			if (n == -1) {
				break;
			}
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

}

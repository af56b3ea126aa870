/*
 * Keeps at most 16 DnsRecords in memory, evicting the least recently used, keyed by the caller's
 * host string. Each entry copies the record's expireTime when it is stored, and getRecord hides an
 * entry past that time without removing it.
 */
package com.baidu.vivosec.x5.core;

import com.baidu.vivosec.x5.model.DnsRecord;
import com.baidu.vivosec.x5.device.ErrorReporter;
import android.util.LruCache;

public class MemoryDnsCache {

	private final LruCache<String, CacheEntry> cache;

	public MemoryDnsCache() {
		cache = new LruCache<>(16);
	}

	public DnsRecord getRecord(String h) {
		try {
			CacheEntry entry = cache.get(h);
			// An entry whose expireTime equals the current millisecond still counts as valid; a
			// record with the default expireTime of -1 is never returned.
			if (entry != null
					&& entry.expireTime >= System.currentTimeMillis()) {
				return entry.record;
			}

		} catch (Throwable e) {
			ErrorReporter.reportError(e);
		}
		return null;
	}

	public void putRecord(String h, DnsRecord r) {
		try {
			cache.put(h, new CacheEntry(r));
		} catch (Throwable e) {
			ErrorReporter.reportError(e);
		}
	}

	static class CacheEntry {
		final DnsRecord record;
		final long expireTime;

		CacheEntry(DnsRecord record) {
			this.record = record;
			this.expireTime = record.expireTime;
		}
	}
}

/*
 * Resolves host names to IP addresses through an in-memory cache, a disk cache and live lookups,
 * and bumps a persisted counter keyed by each outcome code. A resolve call checks memory, then
 * disk, under a "domain:networkType" key. On a miss it starts up to three threads that share one
 * DnsResult: a server query, the system resolver and an optional lookup against backup hosts. It
 * then waits up to 15 s for them to wake it. The server thread writes successful answers back into
 * both caches, and report events with timings and ping latencies go out from the server and local
 * threads. prefetchDomains warms both caches for the stored host list, and resolveUrl adds its
 * host to that list.
 */
package com.baidu.vivosec.x5.device;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.baidu.vivosec.x5.model.DnsRecord;
import com.baidu.vivosec.x5.model.DnsResult;
import com.baidu.vivosec.x5.core.DnsCacheDb;
import com.baidu.vivosec.x5.core.MemoryDnsCache;
import com.baidu.vivosec.x5.dns2.DnsResolver;
import com.baidu.vivosec.x5.dnsquery.DnsQuerier;

public class DnsManager {
    /**
     * Set once by getInstance, so the constructor runs with the first caller's context and later
     * contexts are ignored.
     */
    private static DnsManager instance;
    private DnsQuerier dnsQueryClient;
    /**
     * Keyed by "host:type" strings and consulted before the disk cache; filled by prefetch, by the
     * server thread and by promotion of unexpired disk rows.
     */
    private MemoryDnsCache memoryCache;
    /**
     * Disk rows carry an expiry; an expired row found during a lookup is deleted rather than
     * served.
     */
    private DnsCacheDb diskCache;
    /**
     * Persisted settings and counters: the stored host list, per-code resolve counts, the last
     * request time and the per-network wait limits. Stays null if its constructor throws.
     */
    private DnsPrefs stats;
    private ProbeState config;
    private Context appContext;
    /**
     * Per network type, the wall-clock millis of the last successful prefetch; written only by
     * prefetchDomains.
     */
    public static SparseArray<Long> networkTimes;

    static {
        DnsManager.networkTimes = new SparseArray<Long>();
    }

    /**
     * Synchronized so that two first callers racing here cannot build two instances with separate
     * caches.
     */
    public static synchronized DnsManager getInstance(Context ctx) {
        if (DnsManager.instance == null) {
            DnsManager.instance = new DnsManager(ctx);
        }
        return DnsManager.instance;
    }

    private DnsManager(Context ctx) {
        this.memoryCache = new MemoryDnsCache();
        this.diskCache = DnsCacheDb.getInstance(ctx);
        // The application context outlives any Activity passed in, so holding it in this
        // long-lived singleton does not keep that Activity alive.
        this.appContext = ctx.getApplicationContext();
        this.dnsQueryClient = new DnsQuerier(ctx);
        // A failure here is only logged and construction carries on.
        try {
            this.stats = new DnsPrefs(ctx);
        } catch (Throwable t) {
            AppLogger.logThrowable(t);
        }
        this.config = new ProbeState();
    }

    /**
     * Queries the servers in one batch for every stored host and fills both caches from the
     * answer. It does nothing offline, with no stored list, or when no entry survives the filter.
     */
    public void prefetchDomains() {
        try {
            if (!DeviceInfo.isNetworkConnected(this.appContext)) {
                return;
            }
            List<String> hostsList = new ArrayList<String>();
            String[] safeHosts = this.stats.getDnsFallbackList();
            if (safeHosts == null) {
                return;
            }
            // Entries that fail host validation and literal IP addresses are dropped, since an
            // address needs no lookup.
            for (String h : safeHosts) {
                if (DeviceInfo.isValidHost(h) && !ErrorReporter.isIpAddress(h)) {
                    hostsList.add(h);
                }
            }
            if (hostsList.size() <= 0) {
                return;
            }
            String[] hostsTemp = new String[hostsList.size()];
            int currentNetworkType = DeviceInfo.getNetworkType(this.appContext);
            // A second attempt with the flag set to true is made only when the first does not
            // return code 1.
            Pair<Integer, ArrayList<DnsRecord>> dnsRes = this.dnsQueryClient.queryServers(hostsList.toArray(hostsTemp), false);
            if (dnsRes.first != 1) {
                dnsRes = this.dnsQueryClient.queryServers(hostsList.toArray(hostsTemp), true);
            }
            if (dnsRes.first == 1 && dnsRes.second != null) {
                // Deleting first replaces any earlier time stored for this network type.
                DnsManager.networkTimes.delete(currentNetworkType);
                DnsManager.networkTimes.append(currentNetworkType, System.currentTimeMillis());
                ArrayList<DnsRecord> records = dnsRes.second;
                for (DnsRecord r : records) {
                    this.diskCache.insertRecord(r);
                    // The memory key has the same "host:type" shape that resolveIps builds from
                    // the domain and network type.
                    this.memoryCache.putRecord(r.host + ":" + r.type, r);
                }
                // the request time is recorded again only after 23 hours
                long lastResolveTime = this.stats.getLastRequestTime();
                // 82800000 ms is 23 × 3,600,000. For example, a success 22.5 h after the last
                // recorded time returns here without recording.
                if (System.currentTimeMillis() - lastResolveTime < 82800000L) {
                    return;
                }
                if (this.stats != null) {
                    this.stats.recordRequestTime();
                }
            }
        } catch (Throwable t) {
            // Any failure, including a null stats object, is reported and swallowed, so callers
            // never see an exception.
            ErrorReporter.reportError(t);
        }
    }

    /**
     * Result codes: -1 invalid host, 3 the input is already an IP, 1 a cache hit or server answer,
     * 2 a system resolver answer after the race, -4 nothing found, -2 a system lookup failure when
     * no network type is known. Each outcome bumps a counter keyed by the code as a string.
     */
    public Pair<Integer, String[]> resolveIps(String domain, int httpFallbackStatus, String[] backupHosts) {
        int RESP_SYSTEM_ERROR = -2;
        int RESP_OK = 1;
        int RESP_SDK_TIMEOUT = -6;
        int RESP_NO_RESULT = -4;
        AppLogger.log("domain ip start");
        String domainClean = DeviceInfo.stripWhitespace(domain);
        if (!DeviceInfo.isValidHost(domainClean)) {
            // Each counter update is a read followed by a write of the value plus one, so
            // concurrent callers can lose increments.
            this.stats.setResolveCount(String.valueOf(-1), this.stats.getResolveCount(String.valueOf(-1)) + 1);
            return Pair.create(-1, null);
        }
        // An IP literal comes back unchanged as a one-element array, with no lookup.
        if (ErrorReporter.isIpAddress(domainClean)) {
            String[] ips = { domainClean };
            this.stats.setResolveCount(String.valueOf(3), this.stats.getResolveCount(String.valueOf(3)) + 1);
            return Pair.create(3, ips);
        }
        // -1 means no network type is known, which skips both caches and the threads in favour of
        // a direct system lookup below.
        int networkType = DeviceInfo.getNetworkType(this.appContext);
        if (networkType != -1) {
            // For example, domain "a.com" on network type 1 gives the key "a.com:1".
            String memKey = domainClean + ":" + networkType;
            DnsRecord memRecord = this.memoryCache.getRecord(memKey);
            if (memRecord != null) {
                // Cache hits are counted under code 0 but returned with code 1. The clone keeps
                // callers from changing the array held by the cache.
                String[] result = memRecord.ips.clone();
                this.stats.setResolveCount(String.valueOf(0), this.stats.getResolveCount(String.valueOf(0)) + 1);
                return Pair.create(RESP_OK, result);
            }
            DnsRecord diskRecord = this.diskCache.queryRecord(domainClean, networkType);
            if (diskRecord != null && !diskRecord.isExpired()) {
                String[] result2 = diskRecord.ips.clone();
                // An unexpired disk row is promoted, so the next call is served from memory.
                this.memoryCache.putRecord(memKey, diskRecord);
                this.stats.setResolveCount(String.valueOf(0), this.stats.getResolveCount(String.valueOf(0)) + 1);
                return Pair.create(RESP_OK, result2);
            }
            if (diskRecord != null) {
                // Removing the expired row means the next miss falls through to the live lookups
                // again.
                this.diskCache.deleteById(diskRecord.rowId);
            }
            // Each thread writes its own fields into this object. Its wake and finish flags are
            // the only coordination between the threads and this waiting call.
            final DnsResult dnsRequest = new DnsResult();
            dnsRequest.host = domainClean;
            dnsRequest.networkType = networkType;
            dnsRequest.httpStatus = httpFallbackStatus;
            // Three threads race. Fallback servers fill fallbackIps, the server query fills status
            // and serverIps, and the system resolver fills systemIps.
            this.startIpFallbackThread(dnsRequest, backupHosts, domainClean);
            this.startServerQueryThread(this.appContext, dnsRequest);
            this.startLocalResolveThread(dnsRequest);
            // woken early by this request's resolver threads through notifyWaiters()
            try {
                // Returns when a resolver thread wakes it or after 15000 ms. Any exception is
                // ignored, and the method goes on with whatever fields are filled.
                dnsRequest.await(15000L);
            } catch (Throwable t) {}
            // A timeout is counted only when the server has not succeeded and the local thread has
            // not finished. systemElapsed is then set to 15000 for the report.
            if (dnsRequest.status != RESP_OK && !dnsRequest.isLocalFinished()) {
                dnsRequest.systemElapsed = 15000L;
                this.stats.setResolveCount(String.valueOf(RESP_SDK_TIMEOUT), this.stats.getResolveCount(String.valueOf(RESP_SDK_TIMEOUT)) + 1);
            }
            String[] resultIps = null;
            int resultCode = RESP_NO_RESULT;
            // A server answer takes precedence over the system one, even when the system answer
            // arrived first.
            if (dnsRequest.status == RESP_OK) {
                resultCode = RESP_OK;
                resultIps = dnsRequest.serverIps;
            }
            else if (dnsRequest.systemIps != null && dnsRequest.systemIps.length > 0) {
                resultCode = 2;
                resultIps = dnsRequest.systemIps;
            }
            // With neither answer, the code is -4 and the address array is null.
            return Pair.create(resultCode, resultIps);
        }
        // The lookup runs on the calling thread and blocks until the system resolver answers or
        // fails.
        String[] localIps = this.resolveByLocalDns(domainClean);
        if (localIps == null) {
            this.stats.setResolveCount(String.valueOf(RESP_SYSTEM_ERROR), this.stats.getResolveCount(String.valueOf(RESP_SYSTEM_ERROR)) + 1);
            return Pair.create(RESP_SYSTEM_ERROR, null);
        }
        this.stats.setResolveCount(String.valueOf(2), this.stats.getResolveCount(String.valueOf(2)) + 1);
        // The return code is 1 even though the counter bumped is the one for code 2.
        return Pair.create(RESP_OK, localIps);
    }

    /**
     * Same flow and codes as resolveIps, except that server and cache answers come back as
     * "address:suffix" strings; system resolver answers carry no suffix.
     */
    public Pair<Integer, String[]> resolveIpsWithPort(String domain, int httpFallbackStatus, String[] backupHosts) {
        int RESP_SYSTEM_ERROR = -2;
        int RESP_OK = 1;
        int RESP_SDK_TIMEOUT = -6;
        int RESP_NO_RESULT = -4;
        long REQUEST_TIMEOUT_MS = 15000L;
        int RESP_INVALID = -1;
        int RESP_LOCAL_DNS = 2;
        String PORT_SUFFIX_PATTERN = ":";
        int PORT_DEFAULT = 0;
        AppLogger.log("domain ip start");
        String domainClean = DeviceInfo.stripWhitespace(domain);
        if (!DeviceInfo.isValidHost(domainClean)) {
            this.stats.setResolveCount(String.valueOf(RESP_INVALID), this.stats.getResolveCount(String.valueOf(RESP_INVALID)) + 1);
            return Pair.create(RESP_INVALID, null);
        }
        if (ErrorReporter.isIpAddress(domainClean)) {
            String[] ips = { domainClean };
            this.stats.setResolveCount(String.valueOf(3), this.stats.getResolveCount(String.valueOf(3)) + 1);
            return Pair.create(3, ips);
        }
        int networkType = DeviceInfo.getNetworkType(this.appContext);
        if (networkType != -1) {
            String memKey = domainClean + PORT_SUFFIX_PATTERN + networkType;
            DnsRecord memRecord = this.memoryCache.getRecord(memKey);
            if (memRecord != null) {
                String[] result = memRecord.ips.clone();
                this.stats.setResolveCount(String.valueOf(0), this.stats.getResolveCount(String.valueOf(0)) + 1);
                for (int i = 0; i < result.length; ++i) {
                    result[i] += PORT_SUFFIX_PATTERN + PORT_DEFAULT;
                }
                return Pair.create(RESP_OK, result);
            }
            DnsRecord diskRecord = this.diskCache.queryRecord(domainClean, networkType);
            if (diskRecord != null && !diskRecord.isExpired()) {
                String[] result2 = diskRecord.ips.clone();
                this.memoryCache.putRecord(memKey, diskRecord);
                this.stats.setResolveCount(String.valueOf(0), this.stats.getResolveCount(String.valueOf(0)) + 1);
                for (int i = 0; i < result2.length; ++i) {
                    result2[i] += PORT_SUFFIX_PATTERN + PORT_DEFAULT;
                }
                return Pair.create(RESP_OK, result2);
            }
            if (diskRecord != null) {
                this.diskCache.deleteById(diskRecord.rowId);
            }
            final DnsResult dnsRequest = new DnsResult();
            dnsRequest.host = domainClean;
            dnsRequest.networkType = networkType;
            dnsRequest.httpStatus = httpFallbackStatus;
            this.startIpFallbackThread(dnsRequest, backupHosts, domainClean);
            this.startServerQueryThread(this.appContext, dnsRequest);
            this.startLocalResolveThread(dnsRequest);
            try {
                dnsRequest.await(REQUEST_TIMEOUT_MS);
            } catch (Throwable t) {}
            if (dnsRequest.status != RESP_OK && !dnsRequest.isLocalFinished()) {
                dnsRequest.systemElapsed = REQUEST_TIMEOUT_MS;
                this.stats.setResolveCount(String.valueOf(RESP_SDK_TIMEOUT), this.stats.getResolveCount(String.valueOf(RESP_SDK_TIMEOUT)) + 1);
            }
            String[] resultIps = null;
            int resultCode = RESP_NO_RESULT;
            if (dnsRequest.status == RESP_OK) {
                resultCode = RESP_OK;
                // serverIps is the same array the server thread stored in the record it cached, so
                // it is cloned before the suffixes are appended. Otherwise the cached addresses
                // would be altered.
                resultIps = dnsRequest.serverIps.clone();
                for (int i = 0; i < resultIps.length; ++i) {
                    resultIps[i] = resultIps[i] + PORT_SUFFIX_PATTERN + dnsRequest.queryType;
                }
            }
            else if (dnsRequest.systemIps != null && dnsRequest.systemIps.length > 0) {
                resultCode = RESP_LOCAL_DNS;
                // System resolver answers are returned as plain addresses, without a suffix.
                resultIps = dnsRequest.systemIps;
            }
            return Pair.create(resultCode, resultIps);
        }
        // With no known network type, the addresses come back plain with code 1, as in resolveIps.
        String[] localIps = this.resolveByLocalDns(domainClean);
        if (localIps == null) {
            this.stats.setResolveCount(String.valueOf(RESP_SYSTEM_ERROR), this.stats.getResolveCount(String.valueOf(RESP_SYSTEM_ERROR)) + 1);
            return Pair.create(RESP_SYSTEM_ERROR, null);
        }
        this.stats.setResolveCount(String.valueOf(RESP_LOCAL_DNS), this.stats.getResolveCount(String.valueOf(RESP_LOCAL_DNS)) + 1);
        return Pair.create(RESP_OK, localIps);
    }

    /**
     * Uses only the system resolver on the calling thread, with no caches, threads or reports. The
     * network type only chooses the failure code: -4 when a type is known, -2 when it is not. A
     * success returns code 2.
     */
    public Pair<Integer, String[]> resolveIpsNoCache(String domain, int httpFallbackStatus, String[] backupHosts) {
        int RESP_SYSTEM_ERROR = -2;
        int RESP_INVALID = -1;
        int RESP_LOCAL_DNS = 2;
        int RESP_NO_RESULT = -4;
        AppLogger.log("domain ip start");
        String domainClean = DeviceInfo.stripWhitespace(domain);
        if (!DeviceInfo.isValidHost(domainClean)) {
            this.stats.setResolveCount(String.valueOf(RESP_INVALID), this.stats.getResolveCount(String.valueOf(RESP_INVALID)) + 1);
            return Pair.create(RESP_INVALID, null);
        }
        if (ErrorReporter.isIpAddress(domainClean)) {
            String[] ips = { domainClean };
            this.stats.setResolveCount(String.valueOf(3), this.stats.getResolveCount(String.valueOf(3)) + 1);
            return Pair.create(3, ips);
        }
        int networkType = DeviceInfo.getNetworkType(this.appContext);
        int resultCode;
        String[] resultIps;
        if (networkType != -1) {
            resultIps = this.resolveByLocalDns(domainClean);
            if (resultIps == null || resultIps.length == 0) {
                resultCode = RESP_NO_RESULT;
                this.stats.setResolveCount(String.valueOf(RESP_NO_RESULT), this.stats.getResolveCount(String.valueOf(RESP_NO_RESULT)) + 1);
            }
            else {
                resultCode = RESP_LOCAL_DNS;
                this.stats.setResolveCount(String.valueOf(RESP_LOCAL_DNS), this.stats.getResolveCount(String.valueOf(RESP_LOCAL_DNS)) + 1);
            }
        }
        else {
            resultIps = this.resolveByLocalDns(domainClean);
            if (resultIps == null || resultIps.length == 0) {
                resultCode = RESP_SYSTEM_ERROR;
                this.stats.setResolveCount(String.valueOf(RESP_SYSTEM_ERROR), this.stats.getResolveCount(String.valueOf(RESP_SYSTEM_ERROR)) + 1);
            }
            else {
                resultCode = RESP_LOCAL_DNS;
                this.stats.setResolveCount(String.valueOf(RESP_LOCAL_DNS), this.stats.getResolveCount(String.valueOf(RESP_LOCAL_DNS)) + 1);
            }
        }
        return Pair.create(resultCode, resultIps);
    }

    /**
     * Wakes the resolve call waiting on this request. Failures are ignored.
     */
    private void notifyWaiters(DnsResult result) {
        try {
            result.wake();
        }
        catch (Throwable t) {}
    }

    /**
     * Stores the system resolver answer in systemIps, along with elapsed time and start time. With a
     * non-empty answer and no server answer yet, it holds off until the per-network limit has
     * passed. That limit is the wifi value for type 1, otherwise the 3g value, and 950 ms if prefs
     * cannot be built. E.g. a 200 ms lookup against 950 sleeps 750 ms.
     */
    private Thread startLocalResolveThread(final DnsResult result) {
        try {
            Thread localResolveThread = new Thread() {
                @Override
                public void run() {
                    long requestTimestamp = System.currentTimeMillis();
                    // Blocks this thread for as long as the system lookup takes. A failed lookup
                    // leaves systemIps null.
                    result.systemIps = resolveByLocalDns(result.host);
                    long localResolveTime = System.currentTimeMillis() - requestTimestamp;
                    result.systemElapsed = localResolveTime;
                    // The server thread also writes timestamp, so the report carries whichever
                    // thread wrote last.
                    result.timestamp = requestTimestamp;
                    // Marked before the caller is woken, so it sees the local side finished. The
                    // report waits for both sides: marking and reading the other's flag is one
                    // step, so only the thread that finishes second sends it.
                    boolean httpFinished = result.markLocalFinished();
                    // With a null or empty answer this thread never wakes the caller. The server
                    // thread's failure path or the 15 s timeout has to end the wait instead.
                    if (result.systemIps != null && result.systemIps.length > 0) {
                        DnsPrefs localStats = null;
                        try {
                            localStats = new DnsPrefs(DnsManager.this.appContext);
                        }
                        catch (Throwable t) {}
                        int timeoutMs = 950;
                        int currentNetwork = DeviceInfo.getNetworkType(DnsManager.this.appContext);
                        // Type 1 counts as wifi. Any other type, including -1 after the network
                        // drops mid-call, uses the 3g limit.
                        if (currentNetwork == DeviceInfo.NETWORK_WIFI) {
                            if (localStats != null) {
                                timeoutMs = localStats.getWifiTimeout();
                            }
                        }
                        else if (localStats != null) {
                            timeoutMs = localStats.get3gTimeout();
                        }
                        // give the server query a head start before waking the caller
                        if (!result.isHttpFinished() && localResolveTime < timeoutMs) {
                            try {
                                sleep(timeoutMs - localResolveTime);
                            }
                            catch (InterruptedException e) {
                                ErrorReporter.reportError(e);
                            }
                        }
                        DnsManager.this.notifyWaiters(result);
                    }
                    // Sent here only when the server side had already been marked finished.
                    // Otherwise the server thread owns the report.
                    if (httpFinished) {
                        DnsManager.this.reportResult(result);
                    }
                }
            };
            localResolveThread.start();
            return localResolveThread;
        }
        catch (Throwable t) {
            // Callers ignore the returned thread, so a failed start leaves that side unfilled
            // until the 15 s timeout.
            return null;
        }
    }

    /**
     * On success, counts code 1, caches the first record, fills serverIps and wakes the caller. On
     * failure, it waits for the local thread, then counts 2 or -7 and always reports.
     */
    private Thread startServerQueryThread(final Context ctx, final DnsResult result) {
        try {
            Thread serverQueryThread = new Thread() {
                @Override
                public void run() {
                    try {
                        long requestTimestamp = System.currentTimeMillis();
                        // A second attempt with the flag set to true is made when the first does
                        // not return code 1, as in prefetchDomains.
                        Pair<Integer, ArrayList<DnsRecord>> dnsRes = dnsQueryClient.queryServers(new String[] { result.host }, false);
                        if (dnsRes.first != 1) {
                            dnsRes = dnsQueryClient.queryServers(new String[] { result.host }, true);
                        }
                        // Device DNS servers are recorded only for the report.
                        result.dnsServers = getDnsServers(ctx);
                        if (dnsRes.first == 1) {
                            stats.setResolveCount(String.valueOf(1), stats.getResolveCount(String.valueOf(1)) + 1);
                            // Only the first record of the answer is used and cached; any further
                            // records are ignored.
                            DnsRecord record = dnsRes.second.get(0);
                            diskCache.insertRecord(record);
                            // Keyed by the record's own type, which must match the network-type
                            // suffix resolveIps builds for later hits to find it.
                            memoryCache.putRecord(result.host + ":" + record.type, record);
                            result.serverIps = record.ips;
                            // set once serverIps is there: a waiter woken by another resolve reads both
                            result.status = 1;
                            result.queryType = record.queryType;
                            result.serverElapsed = System.currentTimeMillis() - requestTimestamp;
                            result.timestamp = requestTimestamp;
                            // Marking and reading the local flag is one step; a true result means
                            // the local thread has already finished, so this thread sends the
                            // report.
                            boolean localFinished = result.markHttpFinished();
                            DnsManager.this.notifyWaiters(result);
                            if (localFinished) {
                                DnsManager.this.reportResult(result);
                            }
                        }
                        else {
                            // The failure code is stored in status, which the waiting caller
                            // compares against 1.
                            result.status = dnsRes.first;
                            result.serverElapsed = System.currentTimeMillis() - requestTimestamp;
                            result.timestamp = requestTimestamp;
                            // Polls once a second, at most 30 times, so this thread can linger for
                            // about 30 s after a server failure while the system lookup runs.
                            for (int i = 0; !result.isLocalFinished() && i < 30; ++i) {
                                try {
                                    sleep(1000L);
                                }
                                catch (InterruptedException e) {}
                            }
                            // If the local lookup still has not finished after the polling, no
                            // counter is bumped, but the report is still sent.
                            if (result.isLocalFinished()) {
                                if (result.systemIps != null) {
                                    stats.setResolveCount(String.valueOf(2), stats.getResolveCount(String.valueOf(2)) + 1);
                                    // A separate failure event is sent only for server code -3
                                    // while the device reports a connection.
                                    if (DeviceInfo.isNetworkConnected(appContext) && dnsRes.first == -3) {
                                        DnsManager.this.reportFailure(result);
                                    }
                                }
                                else {
                                    // Code -7 counts the case where both sides failed. The caller
                                    // is woken here because the local thread wakes it only with a
                                    // non-empty answer.
                                    stats.setResolveCount(String.valueOf(-7), stats.getResolveCount(String.valueOf(-7)) + 1);
                                    DnsManager.this.notifyWaiters(result);
                                }
                            }
                            DnsManager.this.reportResult(result);
                        }
                    }
                    catch (Throwable t) {}
                }
            };
            serverQueryThread.start();
            return serverQueryThread;
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * Started only with a non-null host list and a non-empty domain. Servers are tried in order,
     * and the first non-null answer goes into fallbackIps. An exception in queryLocalRecords yields
     * an empty array, which also ends the loop. Only the report reads fallbackIps.
     */
    private Thread startIpFallbackThread(final DnsResult result, final String[] fallbackHosts, final String targetDomain) {
        try {
            if (fallbackHosts != null && !TextUtils.isEmpty(targetDomain)) {
                Thread fallbackThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Hosts are tried in array order, and a null result moves on to the
                            // next one.
                            for (int i = 0; i < fallbackHosts.length; ++i) {
                                String[] records = queryLocalRecords(fallbackHosts[i], targetDomain, false);
                                if (records != null) {
                                    result.fallbackIps = records;
                                    break;
                                }
                            }
                        }
                        catch (Throwable t) {}
                    }
                };
                fallbackThread.start();
                return fallbackThread;
            }
            return null;
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * Builds one resolver bound to the given DNS server and asks it for the domain. Returns null
     * for an empty server name or a null or empty answer, the answers as an array otherwise, and
     * an empty array after a reported exception.
     */
    private String[] queryLocalRecords(String dnsServer, String targetDomain, boolean useIpv6) {
        try {
            if (TextUtils.isEmpty(dnsServer)) {
                return null;
            }
            DnsResolver resolver = new DnsResolver(this.appContext, dnsServer);
            List<String> answers = resolver.resolve(targetDomain);
            if (answers == null || answers.size() == 0) {
                return null;
            }
            String[] result = new String[answers.size()];
            answers.toArray(result);
            return result;
        }
        catch (Throwable t) {
            ErrorReporter.reportError(t);
            return new String[0];
        }
    }

    /**
     * Sends the event on its own thread so that the pings and the send stay off the caller. Both
     * first addresses are pinged only when the server one is non-empty and differs from the system
     * one; otherwise both latencies stay -1.
     */
    private void reportResult(final DnsResult result) {
        try {
            Thread reportThread = new Thread() {
                @Override
                public void run() {
                    // Only the first address from each side is compared and pinged.
                    String serverIp = result.getFirstServerIp();
                    String systemIp = result.getFirstSystemIp();
                    int serverLatency = -1;
                    int systemLatency = -1;
                    if (!TextUtils.isEmpty(serverIp) && !serverIp.equals(systemIp)) {
                        serverLatency = Ping.ping(DnsManager.this.appContext, serverIp);
                        systemLatency = Ping.ping(DnsManager.this.appContext, systemIp);
                    }
                    JSONObject eventData = new JSONObject();
                    try {
                        // Keys "0" to "10" hold the request fields in a fixed order: host, network
                        // type, server addresses and latency, system addresses and latency, both
                        // elapsed times, timestamp, device DNS servers and fallback addresses.
                        eventData.put("0", result.host);
                        eventData.put("1", result.networkType);
                        eventData.put("2", DeviceInfo.toJsonArray(result.serverIps));
                        eventData.put("3", serverLatency);
                        eventData.put("4", DeviceInfo.toJsonArray(result.systemIps));
                        eventData.put("5", systemLatency);
                        eventData.put("6", result.serverElapsed);
                        eventData.put("7", result.systemElapsed);
                        eventData.put("8", result.timestamp);
                        eventData.put("9", DeviceInfo.toJsonArray(result.dnsServers));
                        eventData.put("10", DeviceInfo.toJsonArray(result.fallbackIps));
                        // Keys "988" and "987" are read from the device when the report runs, not
                        // taken from the request.
                        eventData.put("988", DeviceInfo.getDnsServers(DnsManager.this.appContext));
                        eventData.put("987", DeviceInfo.getIpAddress(DnsManager.this.appContext));
                        ErrorReporter.reportEvent(DnsManager.this.appContext, "1040103", eventData);
                    }
                    catch (Throwable t) {}
                }
            };
            reportThread.start();
        }
        catch (Throwable t2) {}
    }

    /**
     * Called only from the server thread's failure path. It sends a smaller event with just the
     * host, the network type and the device's DNS servers and IP address, and swallows any error.
     */
    private void reportFailure(DnsResult result) {
        JSONObject errorData = new JSONObject();
        try {
            errorData.put("0", result.host);
            errorData.put("1", result.networkType);
            errorData.put("988", DeviceInfo.getDnsServers(this.appContext));
            errorData.put("987", DeviceInfo.getIpAddress(this.appContext));
            ErrorReporter.reportEvent(this.appContext, "1040104", errorData);
        }
        catch (Throwable t) {}
    }

    private String[] resolveByLocalDns(String domain) {
        InetAddress[] addrs;
        String[] ips;
        try {
            // An unresolvable name throws, and the throw becomes a null return that callers treat
            // as a failure.
            addrs = InetAddress.getAllByName(domain);
            ips = new String[addrs.length];
        }
        catch (Throwable e) {
            return null;
        }
        // addresses converted before a failure are still returned
        try {
            for (int i = 0; i < addrs.length; ++i) {
                ips[i] = addrs[i].getHostAddress();
            }
        }
        catch (Throwable e) {}
        return ips;
    }

    /**
     * Returns the resolve code with a map from rewritten URLs to the original host. The code is -5
     * with an empty map when the URL does not parse, and any non-positive code also gives an empty
     * map.
     */
    public Pair<Integer, Map<String, String>> resolveUrl(String url) {
        int RESP_BAD_URL = -5;
        Map<String, String> ipUrlMap = new HashMap<String, String>();
        URL parsedUrl = null;
        try {
            parsedUrl = new URL(url);
        }
        catch (Throwable t) {
            return new Pair<Integer, Map<String, String>>(RESP_BAD_URL, ipUrlMap);
        }
        String host = parsedUrl.getHost();
        // Only valid names, not IP literals, are added to the stored host list that
        // prefetchDomains warms.
        if (DeviceInfo.isValidHost(host) && !ErrorReporter.isIpAddress(host)) {
            DnsPrefs localStats = null;
            try {
                localStats = new DnsPrefs(this.appContext);
            }
            catch (Throwable t2) {}
            String[] prefsHosts;
            if (localStats != null) {
                prefsHosts = localStats.getDnsFallbackList();
            }
            else {
                prefsHosts = null;
            }
            List<String> hosts = new ArrayList<String>();
            if (prefsHosts != null && prefsHosts.length > 0) {
                hosts.addAll(Arrays.asList(prefsHosts));
            }
            // A host already in the list is not added twice, and the list is saved only when it
            // grows.
            if (!hosts.contains(host)) {
                hosts.add(host);
                String[] tempArr = new String[hosts.size()];
                if (localStats != null) {
                    localStats.saveDnsFallbackList(hosts.toArray(tempArr));
                }
            }
        }
        // Passing null backup hosts means no fallback thread starts. A cache miss can still block
        // here for up to 15 s.
        Pair<Integer, String[]> dnsRes = this.resolveIps(host, 0, null);
        int dnsStatus = dnsRes.first;
        // Codes 1, 2 and 3 are positive, and each of them carries a non-empty address array.
        if (dnsStatus > 0) {
            // map each URL with the host replaced by one resolved address to the host
            for (String ip : dnsRes.second) {
                String ipUrl;
                if (ErrorReporter.isIpv6Address(ip)) {
                    ipUrl = url.replaceFirst(host, "[" + ip + "]");
                }
                else {
                    ipUrl = url.replaceFirst(host, ip);
                }
                ipUrlMap.put(ipUrl, host);
            }
        }
        return new Pair<Integer, Map<String, String>>(dnsStatus, ipUrlMap);
    }

    /**
     * Returns the device DNS servers from system properties, falling back to network info. Returns
     * null when both are empty and an empty array after a reported exception.
     */
    private String[] getDnsServers(Context ctx) {
        String[] arr = null;
        try {
            // Fully qualified because the other DnsResolver class is imported in this file.
            List<String> servers = com.baidu.sec.device.DnsResolver.getDnsFromSystemProps();
            if (servers == null || servers.size() == 0) {
                servers = com.baidu.sec.device.DnsResolver.getDnsFromNetworks(ctx);
            }
            if (servers == null || servers.size() == 0) {
                return null;
            }
            arr = new String[servers.size()];
            String s;
            for (int i = 0; i < servers.size(); ++i) {
                s = servers.get(i);
                // An empty entry leaves null at its index, so the array keeps the list's length
                // and positions.
                if (!TextUtils.isEmpty(s)) {
                    arr[i] = s;
                }
            }
        }
        catch (Throwable t) {
            ErrorReporter.reportError(t);
            return new String[0];
        }
        return arr;
    }
}

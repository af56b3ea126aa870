/*
 * Runs a DNS health check and chooses addresses for later probing. checkDnsIps gets a domain list
 * from resolveDomains (cached in DnsPrefs until the detect interval passes, otherwise fetched from
 * DnsResolver) and resolves each domain through the local resolver. It compares the answers with
 * the DnsCacheDb entries for the current network type, and only when needsRecheck asks for it
 * sends them to the server through checkDns, then stores the returned rank and recaches the
 * answers on a background thread. getDnsResult uses that stored rank, or the proxy flag, to pick
 * how DnsManager resolves a key. updatePolicy, on its own thread, samples candidate domains and
 * saves a test-site address string; timings and outcomes go to ErrorReporter under fixed report
 * codes.
 */
package com.baidu.vivosec.x5.device;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

import com.baidu.vivosec.x5.core.DnsCacheDb;
import com.baidu.vivosec.x5.dns.DnsResolver;
import com.baidu.vivosec.x5.dns2.DnsEntry;
import com.baidu.vivosec.x5.resolver.ParallelResolver;
import com.baidu.vivosec.x5.dnsquery.DnsCodec;
import com.baidu.vivosec.x5.dnsquery.DnsQuerier;

/**
 * DNS策略，包括域名解析，ip检测等策略执行
 */
public class DnsPolicy {

    /**
     * When false, refreshPolicy starts no background status probe; getDnsResult still resolves as
     * usual.
     */
    public static boolean enabled = true;
    /**
     * Set to true on every getDnsResult call; nothing in this class reads or clears it.
     */
    public static boolean pingPending = false;

    /**
     * Returns the domains to test: the cached comma-separated list while it is younger than the
     * detect interval, otherwise a fresh list from DnsResolver, which is cached again only when
     * non-empty. Returns null when offline, when the fetch yields nothing, or on any exception.
     * Each outcome is reported under "1040101", and the fourth and fifth arguments tell them
     * apart: 0/0 fetched, -1/0 empty fetch, 0/1 cache hit, -2/0 exception.
     */
    private static List<String> resolveDomains(final Context context) {
        long startTime = -1;
        try {
            if (!DeviceInfo.isNetworkConnected(context)) {
                return null;
            }

            DnsPrefs dnsPrefs = new DnsPrefs(context);
            String domainsStr = dnsPrefs.getLastDetectHost();
            long lastDetectTime = dnsPrefs.getLastDetectTime();
            final long now = System.currentTimeMillis();
            // Declared outside the try so the exception report can carry it; it stays -1 if the
            // failure happens before this point.
            startTime = now;
            // The stored interval is in minutes; e.g. 30 becomes 1,800,000 ms.
            long expireIntervalTime = dnsPrefs.getDetectInterval() * 60000L;

            // An empty cache or one older than the interval forces a fetch; with a 30-minute
            // interval, a list stored 31 minutes ago is fetched again.
            if (TextUtils.isEmpty(domainsStr) || now - lastDetectTime > expireIntervalTime) {
                DnsResolver dnsResolver = new DnsResolver(context, null);
                List<String> domainList = dnsResolver.fetchDomains(context);
                final String fetchedDomains = DeviceInfo.joinList(domainList, ",");
                AppLogger.log("pullDnsPolicy domains = " + fetchedDomains);
                if (!TextUtils.isEmpty(fetchedDomains)) {
                    // Called from the main thread, the report runs on a new thread; on any other
                    // thread it runs inline and the caller waits for it.
                    if (Looper.getMainLooper() == Looper.myLooper()) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ErrorReporter.report(context, "1040101", now, 0, 0, fetchedDomains, System.currentTimeMillis());
                            }
                        }).start();
                    } else {
                        ErrorReporter.report(context, "1040101", now, 0, 0, fetchedDomains, System.currentTimeMillis());
                    }
                    dnsPrefs.setLastDetectHost(fetchedDomains);
                    return domainList;
                } else {
                    if (Looper.getMainLooper() == Looper.myLooper()) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ErrorReporter.report(context, "1040101", now, -1, 0, null, System.currentTimeMillis());
                            }
                        }).start();
                    } else {
                        ErrorReporter.report(context, "1040101", now, -1, 0, null, System.currentTimeMillis());
                    }
                }
            } else {
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ErrorReporter.report(context, "1040101", now, 0, 1, null, System.currentTimeMillis());
                        }
                    }).start();
                } else {
                    ErrorReporter.report(context, "1040101", now, 0, 1, null, System.currentTimeMillis());
                }
                // Splitting the cached string rebuilds the list; Arrays.asList gives a fixed-size
                // list, so callers cannot add to it.
                return Arrays.asList(domainsStr.split(","));
            }
        } catch (final Throwable e) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                // Copied to a final local because startTime is reassigned and the anonymous
                // Runnable can only capture a value that never changes.
                final long finalStartTime = startTime;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ErrorReporter.report(context, "1040101", finalStartTime, -2, 0, null, System.currentTimeMillis());
                    }
                }).start();
            } else {
                ErrorReporter.report(context, "1040101", startTime, -2, 0, null, System.currentTimeMillis());
            }
        }
        return null;
    }

    /**
     * 检查服务器DNS网络诊断是否完好
     *
     * @return int errorNum
     */
    public static int checkDns(Context context, String reportData, HashMap<String, List<String>> localIpsMap, JSONArray reportDnsInfo, boolean from) {
        // A new DnsResolver performs the server check and may fill reportDnsInfo; any throwable
        // becomes -2, the same code checkDnsIps uses for a general failure.
        try {
            DnsResolver dnsResolver = new DnsResolver(context, null);
            return dnsResolver.resolveRecords(context, reportData, localIpsMap, reportDnsInfo, from);

        } catch (Throwable e) {
            AppLogger.logThrowable(e);
        }
        return -2;
    }

    /**
     * Decides whether the local answers must be sent to the server. Returns true when the cache is
     * empty, when the current DNS server list differs as a set from the one saveDnsIps stored,
     * when the cache interval has passed, or when a domain's answers no longer match the cache;
     * any exception also yields true.
     */
    private static boolean needsRecheck(Context context, HashMap<String, List<String>> localIpsMap, HashMap<String, List<String>> cacheIpsMap) {
        try {

            if (cacheIpsMap == null || cacheIpsMap.size() == 0) {
                return true;
            }

            boolean isSameRecent = true;
            DnsPrefs dnsPrefs = new DnsPrefs(context);
            List<String> currIps = IpUtils.getIpList(context);
            String localDnsIp = dnsPrefs.getLocalDnsIp();

            List<String> localIps = null;
            if (!TextUtils.isEmpty(localDnsIp)) {
                localIps = DeviceInfo.splitToList(localDnsIp);
            }

            // If the current server list cannot be read, the server comparison is skipped instead
            // of forcing a recheck.
            if (currIps != null && currIps.size() > 0) {
                if (localIps == null || localIps.size() == 0) {
                    return true;
                }

                // Checking containsAll both ways compares the lists as sets, so order and
                // duplicates are ignored: [a, b] and [b, a, a] count as the same.
                if (!currIps.containsAll(localIps) || !localIps.containsAll(currIps)) {
                    // local ips are not the same as that of current
                    return true;
                }
            }

            long lastCacheTime = dnsPrefs.getLastCacheExpireTime();
            // Minutes converted to ms; once now minus the stored time exceeds it, a recheck is
            // forced.
            long cacheExpiredTime = dnsPrefs.getCacheExpireInterval() * 60000L;

            long now = System.currentTimeMillis();
            if (now - lastCacheTime > cacheExpiredTime) {
                return true;
            }

            int matchAll = dnsPrefs.getDnsMatchAll();
            Set<Map.Entry<String, List<String>>> localEntries = localIpsMap.entrySet();
            for (Map.Entry<String, List<String>> localEntry : localEntries) {
                List<String> cacheIps = cacheIpsMap.get(localEntry.getKey());
                // Domains missing from the cache are skipped, so on their own they never force a
                // recheck.
                if (cacheIps == null) {
                    continue;
                }
                List<String> lastIps = localEntry.getValue();
                if (matchAll == 1) {
                    isSameRecent = cacheIps.containsAll(lastIps) && lastIps.containsAll(cacheIps);
                    if (!isSameRecent) {
                        break;
                    }
                } else {
                    isSameRecent = false;
                    for (int i = 0; i < lastIps.size(); i++) {
                        if (cacheIps.contains(lastIps.get(i))) {
                            isSameRecent = true;
                            break;
                        }
                    }
                    if (!isSameRecent) {
                        break;
                    }
                }
            }
            // The loop stops at the first mismatch; if no domain could be compared, isSameRecent
            // stays true and no recheck is requested.
            return !isSameRecent;
        } catch (Throwable e) {
            AppLogger.logThrowable(e);
        }

        return true;
    }

    /**
     * Stage codes sent as the fifth argument of the "1040105" timeout report, telling where the
     * interrupt was seen.
     */
    private static final int REASON_OKAY = 0;
    private static final int REASON_INTERRUPT = 1;
    /**
     * Interrupt seen during the per-domain local lookups.
     */
    private static final int REASON_TIMEOUT = 2;
    /**
     * Interrupt seen after the server check returned.
     */
    private static final int REASON_CHECK_TIMEOUT = 3;


    /**
     * DNS检测
     *
     * @return int
     */
    public static int checkDnsIps(Context context, boolean from) {
        // Runs one full check and returns a status: the stored or freshly computed server rank
        // with anything at or below -4 mapped to -1, -2 for offline, no domains or an unexpected
        // error, and -3 when the thread was interrupted. Interrupts are only polled between steps
        // and turned into TimeoutException, so a single catch reports them with the stage in
        // reason.
        long testStartTime = -1;
        int reason = REASON_OKAY;
        JSONObject domainsPingInfo = null;
        AppLogger.log("getDnsIPsStatus no timeout: from = " + from);
        try {
            try {
                // The check time is stamped first; a failure here is reported but does not stop
                // the check.
                new DnsPrefs(context).setDnsCacheTime(System.currentTimeMillis());
            } catch (Throwable e) {
                ErrorReporter.report(e);
            }

            if (!DeviceInfo.isNetworkConnected(context)) {
                AppLogger.log("getDnsIPsStatus no timeout: Network error");
                return -2;
            }

            List<String> domains = resolveDomains(context);

            if (domains == null || domains.size() <= 0) {
                AppLogger.log("getDnsIPsStatus no timeout: domains is null");
                return -2;
            }

            // Polled before timing starts, so a timeout reported from here carries testStartTime
            // -1 and null ping info.
            if (Thread.currentThread().isInterrupted()) {
                AppLogger.log("getDnsIPsStatus no timeout: Thread interrupted");
                reason = REASON_INTERRUPT;
                throw new TimeoutException();
            }

            testStartTime = System.currentTimeMillis();
            HashMap<String, List<String>> localIpsMap = new HashMap<String, List<String>>();
            domainsPingInfo = new JSONObject();

            // Each domain's local lookup time in ms goes into domainsPingInfo, which the timeout
            // report sends; a domain with a null answer is timed but left out of localIpsMap.
            for (String domain : domains) {
                long t0 = System.currentTimeMillis();
                List<String> ipList = IpUtils.getIpsByLocalDns(domain);
                long t1 = System.currentTimeMillis();
                domainsPingInfo.put(domain, t1 - t0);
                if (Thread.currentThread().isInterrupted()) {
                    reason = REASON_TIMEOUT;
                    throw new TimeoutException();
                }
                if (ipList != null) {
                    localIpsMap.put(domain, ipList);
                    AppLogger.log("getDnsIPStatus localIpsMap: key = " + domain + ", value = " + ipList);
                }
            }

            int netType = DeviceInfo.getNetworkType(context);

            DnsCacheDb dnsCacheDb = DnsCacheDb.getInstance(context);
            // Cache entries are kept per network type, so after a network switch the answers are
            // compared with that network's stored ones.
            HashMap<String, List<String>> cacheIpsMap = dnsCacheDb.loadIpsByType(netType);
            boolean recheck = needsRecheck(context, localIpsMap, cacheIpsMap);

            String dnsip = DeviceInfo.joinList(IpUtils.getIpList(context), ",");
            AppLogger.log("getDnsIPStatus dnsip = " + dnsip);

            // A null join becomes an empty string so every report gets a string for the server
            // list.
            if (dnsip == null) {
                dnsip = "";
            }

            DnsPrefs dnsPrefs = new DnsPrefs(context);
            // Starts as the last stored rank, which is returned unchanged whenever no server check
            // runs.
            int dnsIPsStatus = dnsPrefs.getDnsServerRank();

            if (recheck) {
                if (localIpsMap != null && localIpsMap.size() > 0) {
                    long startMillis = testStartTime;
                    JSONArray reportDnsInfo = new JSONArray();
                    // buildReport returns an empty string on failure, and that string is still
                    // passed to checkDns.
                    String reportRequest = buildReport(context, localIpsMap);

                    dnsIPsStatus = checkDns(context, reportRequest, localIpsMap, reportDnsInfo, from);

                    if (Thread.currentThread().isInterrupted()) {
                        AppLogger.log("getDnsIPsStatus no timeout: reqCheckDnsData timeout");
                        reason = REASON_CHECK_TIMEOUT;
                        throw new TimeoutException();
                    }

                    long endTime = System.currentTimeMillis();
                    ErrorReporter.report(context, "1040102", startMillis, dnsIPsStatus, 0, reportDnsInfo, dnsip, endTime);
                    // Only these four results update the stored rank and refresh the cache; other
                    // results are reported but change neither.
                    if (dnsIPsStatus == 0 || dnsIPsStatus == -7 || dnsIPsStatus == -6 || dnsIPsStatus == 1) {
                        dnsPrefs.setDnsServerRank(dnsIPsStatus);
                        reportRecords(context, localIpsMap, netType);
                    }
                    // E.g. a server result of -6 is stored as -6 but returned as -1.
                    if (dnsIPsStatus <= -4) {
                        dnsIPsStatus = -1;
                    }
                    return dnsIPsStatus;
                } else {
                    // No local answers: reported with fifth argument 1, and the stored rank is
                    // returned.
                    ErrorReporter.report(context, "1040102", testStartTime, dnsIPsStatus, 1, (JSONObject) null, dnsip, System.currentTimeMillis());
                    if (dnsIPsStatus <= -4) {
                        dnsIPsStatus = -1;
                    }
                    return dnsIPsStatus;
                }
            } else {
                ErrorReporter.report(context, "1040102", testStartTime, dnsIPsStatus, 1, (JSONObject) null, dnsip, System.currentTimeMillis());
                if (dnsIPsStatus <= -4) {
                    dnsIPsStatus = -1;
                }
                return dnsIPsStatus;
            }
        } catch (TimeoutException e) {
            AppLogger.log("getDnsIPsStatus no timeout: TimeoutException");
            // reason names the interrupted stage; domainsPingInfo holds the timings gathered so
            // far, or null if the interrupt came before the lookup loop.
            ErrorReporter.report(context, "1040105", testStartTime, -3, reason, domainsPingInfo, null, System.currentTimeMillis());
            return -3;
        } catch (Throwable e) {
            AppLogger.log("getDnsIPsStatus no timeout: exception");
            AppLogger.logThrowable(e);
            ErrorReporter.report(context, "1040102", testStartTime, -2, 0, (JSONObject) null, null, System.currentTimeMillis());
            return -2;
        }
    }

    private static String buildReport(Context context, HashMap<String, List<String>> localIpsMap) {
        try {
            JSONObject reportData = new JSONObject();
            reportData.put("zid", DeviceIdentity.getDeviceId(context));
            List<String> ipList = IpUtils.getIpList(context);
            if (ipList != null && ipList.size() > 0) {
                JSONArray content = new JSONArray(ipList);
                reportData.put("dnsip", content);
            } else {
                reportData.put("dnsip", new JSONArray());
            }
            JSONObject records = new JSONObject();
            Set<Map.Entry<String, List<String>>> localNodes = localIpsMap.entrySet();
            for (Map.Entry<String, List<String>> entry : localNodes) {
                String domain = entry.getKey();
                List<String> contentList = entry.getValue();
                JSONArray jarr = new JSONArray(contentList);
                records.put(domain, jarr);
            }
            reportData.put("records", records);

            return reportData.toString();
        } catch (Throwable e) {
            AppLogger.logThrowable(e);
        }
        return "";
    }


    /**
     * Stores the current DNS server list, comma-joined, for needsRecheck to compare against later;
     * an empty list leaves the previous value in place.
     */
    public static void saveDnsIps(Context context) {
        try {
            List<String> ipList = IpUtils.getIpList(context);
            String localDnsIp = DeviceInfo.joinList(ipList, ",");
            if (!TextUtils.isEmpty(localDnsIp)) {
                new DnsPrefs(context).setLocalDnsIp(localDnsIp);
            }
        } catch (Throwable e) {
            AppLogger.logThrowable(e);
        }
    }

    /**
     * On a new thread, saves the server list and writes each domain's IPs into DnsCacheDb under
     * netType, which the next needsRecheck compares against. The caller does not wait, so a check
     * started right after may still see the old cache.
     */
    private static void reportRecords(final Context context, final HashMap<String, List<String>> localIpsMap, final int netType) {
        new Thread() {
            @Override
            public void run() {

                saveDnsIps(context);

                try {
                    if (localIpsMap != null && localIpsMap.size() > 0) {
                        Set<Map.Entry<String, List<String>>> nodes = localIpsMap.entrySet();
                        for (Map.Entry<String, List<String>> entry : nodes) {
                            String domain = entry.getKey();
                            List<String> value = entry.getValue();
                            DnsCacheDb.getInstance(context).saveIps(domain, value, netType);
                        }
                    }
                } catch (Throwable e) {
                    AppLogger.logThrowable(e);
                }
            }
        }.start();
    }

    /**
     * 获取dns
     */
    public static Pair<Integer, String[]> getDnsResult(Context context, String key) {
        // Starts a background status refresh, then resolves key through DnsManager:
        // resolveIpsWithPort when the proxy flag is on or the stored rank is 1, resolveIpsNoCache
        // otherwise. The refresh is not awaited, so this call uses whatever rank is stored now;
        // any throwable gives (-4, null).
        try {
            pingPending = true;
            refreshPolicy(context);
            DnsPrefs dnsPrefs = new DnsPrefs(context);
            if (dnsPrefs.isDnsProxyEnabled()) {
                return DnsManager.getInstance(context).resolveIpsWithPort(key, 0, null);

            } else {
                if (dnsPrefs.getDnsServerRank() == 1) {
                    return DnsManager.getInstance(context).resolveIpsWithPort(key, 0, null);

                } else {
                    return DnsManager.getInstance(context).resolveIpsNoCache(key, 0, null);
                }
            }
        } catch (Throwable e) {
            AppLogger.logThrowable(e);
        }
        return Pair.create(-4, null);
    }

    /**
     * Each call while enabled is true starts its own probe thread, with arguments 30 and true.
     */
    private static void refreshPolicy(final Context context) {
        try {
            if (enabled) {
                new Thread() {
                    @Override
                    public void run() {
                        DnsStatusProbe.getDnsStatusFrom(context, 30, true);
                    }
                }.start();
            }
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * On a background thread, chooses a test-site address string and saves it with
     * saveTestSiteAddress. It first resolves a sample of domains in parallel and saves that result
     * if the first lookup gave one. Otherwise it tries the stored ping-detect list, saving
     * resolved IPs with random ports, and as a last resort pings each entry of the full list and
     * saves the first key of the sorted timings.
     */
    public static void updatePolicy(final Context context) {
        try {
            new Thread() {
                @Override
                public void run() {

                    try {
                        //获取测速IP列表
                        DnsCodec resolverProtocol = new DnsCodec();
                        List<String> domains = resolverProtocol.getDomains();
                        if (domains != null) {

                            //获取域名随机列表
                            List<String> newlist = new ArrayList<String>();
                            //先获取6组ip，每组镜像再取两个ip
                            if (domains.size() >= 42) {
                                // With 42 or more entries, picks come from fixed index bands: 0-2,
                                // 3-8, 9-17, 18-23, 24-32 and 33-41, e.g. nextInt(6) + 3 yields 3
                                // to 8. A band drawn twice adds one or two entries, so the list
                                // holds 6 to 10 domains.
                                for (int i = 0; i < 2; i++) {
                                    String domain = domains.get(new Random().nextInt(3));
                                    if (!newlist.contains(domain)) {
                                        newlist.add(domain);
                                    }
                                }

                                for (int i = 0; i < 2; i++) {
                                    String domain = domains.get(new Random().nextInt(6) + 3);
                                    if (!newlist.contains(domain)) {
                                        newlist.add(domain);
                                    }
                                }

                                // The bands do not overlap, so a single draw cannot repeat an
                                // earlier pick.
                                String domain = domains.get(new Random().nextInt(9) + 9);
                                newlist.add(domain);

                                for (int i = 0; i < 2; i++) {
                                    String rdomain = domains.get(new Random().nextInt(6) + 18);
                                    if (!newlist.contains(rdomain)) {
                                        newlist.add(rdomain);
                                    }
                                }

                                for (int i = 0; i < 2; i++) {
                                    String rdomain = domains.get(new Random().nextInt(9) + 24);
                                    if (!newlist.contains(rdomain)) {
                                        newlist.add(rdomain);
                                    }
                                }

                                String rdomain = domains.get(new Random().nextInt(9) + 33);
                                newlist.add(rdomain);
                            } else {
                                // Fewer than 42 entries are all used, in their given order.
                                newlist.addAll(domains);
                            }

                            ParallelResolver parallelResolver = new ParallelResolver(context, newlist);
                            String addressesName = parallelResolver.resolveJoined();
                            String ipPortName = parallelResolver.resolveFirst();
                            // A non-empty first result wins, prefixed by the joined result when
                            // that exists; e.g. joined "x_y" and first "z" are saved as "x_y_z".
                            if (!TextUtils.isEmpty(ipPortName)) {
                                if (!TextUtils.isEmpty(addressesName)) {
                                    ipPortName = addressesName + "_" + ipPortName;
                                }
                                DnsPrefs dnsPrefs = new DnsPrefs(context);
                                dnsPrefs.saveTestSiteAddress(ipPortName);
                            } else {
                                List<String> pingIps = null;
                                DnsPrefs dnsPrefs = new DnsPrefs(context);
                                String pingDetectJson = dnsPrefs.getPingDetectJson();
                                JSONArray jsonArray = new JSONArray(pingDetectJson);
                                if (jsonArray.length() <= 0) {
                                    pingDetectJson = new String(Codec.toBytes("", Base64.DEFAULT));
                                }

                                pingIps = new ArrayList<String>();
                                jsonArray = new JSONArray(pingDetectJson);
                                // Entries are resolved in turn, and the first one that gives any
                                // IPs ends the method after saving and querying.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    com.baidu.vivosec.x5.dns2.DnsResolver domainResolver = new com.baidu.vivosec.x5.dns2.DnsResolver(context, jsonArray.get(i).toString());
                                    pingIps = domainResolver.resolve("");
                                    if (pingIps != null && !pingIps.isEmpty()) {
                                        String[] ports = new String[]{"80", "808", "10080"};
                                        StringBuilder buffer = new StringBuilder();
                                        for (int j = 0; j < pingIps.size(); j++) {
                                            buffer.append(pingIps.get(j)).append(":").append(ports[new Random().nextInt(3)]).append("_");
                                        }
                                        dnsPrefs.saveTestSiteAddress(buffer.substring(0, buffer.length() - 1));

                                        // One random IP and one random port from the same three
                                        // are then queried directly, with the AAAA type for an
                                        // IPv6 address and A otherwise.
                                        int pingIpIndex = new Random().nextInt(pingIps.size());
                                        String pingIp = pingIps.get(pingIpIndex);
                                        String pingIpPort = ports[new Random().nextInt(3)];
                                        int ipv = DnsEntry.Type.A.code;
                                        if (ErrorReporter.isIpv6Address(pingIp)) {
                                            ipv = DnsEntry.Type.AAAA.code;
                                        }
                                        DnsQuerier tcpResolver = new DnsQuerier(context);
                                        tcpResolver.queryServer(false, pingIp, Integer.parseInt(pingIpPort), new String[]{""}, 1, ipv, true);
                                        return;
                                    }
                                }

                                // Last resort: each entry is split at its last ':' into host and
                                // port, each distinct entry is pinged by host, and failed pings
                                // (-1) are dropped.
                                Map<String, Integer> pingTimeMap = new HashMap<String, Integer>();
                                for (String str : domains) {
                                    AppLogger.log("PolicyUtils ip = " + str);
                                    int index = str.lastIndexOf(":");
                                    String[] ss = new String[]{str.substring(0, index), str.substring(index + 1)};
                                    if (ss != null && ss.length == 2 && !TextUtils.isEmpty(ss[0]) && !pingTimeMap.containsKey(str)) {
                                        int time = Ping.ping(context, ss[0]);
                                        if (time != -1) {
                                            pingTimeMap.put(str, time);
                                        }
                                    }
                                }

                                if (pingTimeMap != null && pingTimeMap.size() > 0) {
                                    Map<String, Integer> sortedMap = MapSorter.sortByValue(pingTimeMap);
                                    if (sortedMap == null || sortedMap.size() == 0) {
                                        return;
                                    }

                                    // Only the first key of sortedMap is saved, prefixed by
                                    // addressesName when that is non-empty.
                                    for (Map.Entry<String, Integer> itemEntry : sortedMap.entrySet()) {
                                        String pingIp = itemEntry.getKey();
                                        if (pingIp != null) {
                                            if (!TextUtils.isEmpty(addressesName)) {
                                                pingIp = addressesName + "_" + pingIp;
                                            }
                                            dnsPrefs.saveTestSiteAddress(pingIp);
                                            return;
                                        }
                                    }

                                }
                            }
                        }
                    } catch (Throwable e) {
                        ErrorReporter.report(e);
                    }
                }
            }.start();
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
    }


    /**
     * Runs DnsResolver.syncConfig on a new thread and returns without waiting for it.
     */
    public static void runDnsCheck(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DnsResolver dnsResolver = new DnsResolver(context, null);
                dnsResolver.syncConfig();
            }
        }).start();
    }
}

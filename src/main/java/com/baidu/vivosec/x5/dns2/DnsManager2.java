/*
 * Runs a DNS check. It gets a list of test domains, resolves each one, and compares the answers
 * with records stored per network type. When isDnsChanged reports a change, it sends them to a
 * cloud check. The domain list is reused from preferences while fresh and otherwise fetched from
 * the cloud client, and each stage's outcome is reported with an event code through DnsReporter.
 * On an accepted cloud result it stores the code and time, then a background thread saves the
 * current system DNS servers and writes the fresh records to the database.
 */
package com.baidu.vivosec.x5.dns2;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.baidu.vivosec.x5.cloud.DnsCloudClient;
import com.baidu.vivosec.x5.db.DnsRecordDb;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DnsManager2 {
    /**
     * Returns the domain list to test, or null when offline, on error or when the cloud returns
     * nothing. A cached comma-joined list is reused while it is younger than getCacheMinutes;
     * otherwise a fresh list is fetched, stored with its time and returned.
     */
    private static List<String> fetchDnsServers(Context paramContext) {
        // Start time for the report; it stays -1 if an error happens before the clock is read.
        long l = -1;
        try {
            if (!NetUtils.isNetworkConnected(paramContext)) {
                return null;
            }
            DnsPrefs preferences = new DnsPrefs(paramContext);
            String cachedDomains = preferences.prefs.getString("l_p_d_n", "");
            long lp_d_t = preferences.prefs.getLong("l_p_d_t", 0);

            l = System.currentTimeMillis();
            long pdtf = preferences.getCacheMinutes();
            // Example: with the default 1440 minutes the limit is 86,400,000 ms, so a list stored
            // 25 hours ago is fetched again. An empty cache always triggers a fetch.
            if (TextUtils.isEmpty(cachedDomains) || l - lp_d_t > pdtf * 60 * 1000) {
                List<String> lastDnsList = new DnsCloudClient(paramContext).fetchDomains(paramContext);
                final String joinedDomains = NetUtils.joinList(lastDnsList, ",");
                if (!TextUtils.isEmpty(joinedDomains)) {
                    // Status 0 with flag 0 means a fresh fetch; the cached branch reports flag 1,
                    // an empty fetch status -1, and an exception status -2.
                    DnsReporter.report(paramContext, "1040101", l, 0, 0, joinedDomains, System.currentTimeMillis());
                    preferences.editor.putString("l_p_d_n", joinedDomains);
                    preferences.editor.putLong("l_p_d_t", System.currentTimeMillis());
                    preferences.commit();
                    return lastDnsList;
                }
                else {
                    DnsReporter.report(paramContext, "1040101", l, -1, 0, null, System.currentTimeMillis());
                }
            }
            else {
                DnsReporter.report(paramContext, "1040101", l, 0, 1, null, System.currentTimeMillis());
                // Arrays.asList gives a fixed-size list; runDnsDetection only iterates it.
                return Arrays.asList(cachedDomains.split(","));
            }
        } catch (Throwable localThrowable) {
            DnsReporter.report(paramContext, "1040101", l, -2, 0, null, System.currentTimeMillis());
        }
        return null;
    }

    /**
     * Asks the cloud client to check the resolved records, passing post_data through so it can be
     * reported afterwards. Any exception leaves the result at -2.
     */
    private static int uploadRecords(Context context, String requestJson, HashMap<String, List<String>> dnsRecords, JSONArray post_data) {
        int result = -2;
        try {
            result = new DnsCloudClient(context)
                    .checkRecords(context, requestJson, dnsRecords, post_data);
        } catch (Throwable localThrowable) {
        }
        return result;
    }

    /**
     * Answers true when there are no stored records, or when the system DNS servers differ from
     * the set saved by saveDnsIps. It also answers true when the last accepted check is older than
     * getExpireMinutes, when a stored domain's addresses no longer match, or on any exception;
     * otherwise false.
     */
    private static boolean isDnsChanged(android.content.Context context, HashMap<String, List<String>> dnsRecords, HashMap<String, List<String>> lastDnsRecords)
    {
        try
        {
            if ((lastDnsRecords == null) || (lastDnsRecords.size() == 0)) {
                return true;
            }
            DnsPrefs dnsPrefs = new DnsPrefs(context);
            
            List<String> dnsList = DnsResolver.getSystemDns(context);
            String String_dns_list = dnsPrefs.prefs.getString("l_d_n_i_p", "");
            
            List<String> dnsList2 = null;
            if (!TextUtils.isEmpty(String_dns_list)) {
                dnsList2 = NetUtils.splitToList(String_dns_list);
            }
            // Lists are compared as sets in both directions, so [x, y] against [y, x] is
            // unchanged. If no system DNS servers can be read this test is skipped; if none were
            // saved, it counts as a change.
            if ((dnsList != null) && (dnsList.size() > 0) && ((dnsList2 == null) || (dnsList2.size() == 0) || (!dnsList.containsAll(dnsList2)) || (!dnsList2.containsAll(dnsList))))
            {
                return true;
            }
            long l1 = dnsPrefs.prefs.getLong("l_c_e_x_p_t", 0);
            long clef = dnsPrefs.getExpireMinutes();
            
            long l = System.currentTimeMillis();
            // l_c_e_x_p_t is written only after an accepted cloud result, so with the default 1440
            // minutes a run more than a day later always re-checks. A missing time of 0 always
            // exceeds the limit.
            if (l - l1 > clef * 60 * 1000) {
                return true;
            }
            // 1: every cached address must still be returned; otherwise one shared address is enough
            final int c_d_n_s_ct = dnsPrefs.prefs.getInt("c_d_n_s_ct", 1);
            
            // Fresh domains with no stored entry are skipped, and stored domains not resolved this
            // time are not compared.
            for (Map.Entry<String, List<String>> entry : dnsRecords.entrySet())
            {
                String str = entry.getKey();
                List<String> lastValue = lastDnsRecords.get(str);
                if (lastValue != null)
                {
                    List<String> value = entry.getValue();
                    if (c_d_n_s_ct != 1)
                    {
                        boolean bool = false;
                        // One shared address is enough: fresh [x, y] against stored [y] counts as
                        // unchanged.
                        for (int i = 0; i < value.size(); i++) {
                            if (lastValue.contains(value.get(i)))
                            {
                                bool = true;
                                break;
                            }
                        }
                        if (!bool) {
                            return true;
                        }
                    }
                    else
                    {
                        // Exact set equality: fresh [x, y] against stored [x] is a change.
                        if (!lastValue.containsAll(value) || !value.containsAll(lastValue)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        catch (Throwable localThrowable)
        {
        }
        return true;
    }
    
    /**
     * Returns the cloud result code, or the last stored one when no check was needed. It returns
     * -2 when offline, without domains or on an error, and -3 when the thread was interrupted.
     * Codes of -4 or below are reported as they are but returned as -1.
     */
    public static int runDnsDetection(Context context) {
        long l = -1;
        int detection = -2;
        // 0: a call timed out; 1-3: the thread was interrupted at that step
        int stage = 0;
        JSONObject post_data = null;
        try {
            if (!NetUtils.isNetworkConnected(context)) {
                return -2;
            }

            List<String> domains = fetchDnsServers(context);
            if (domains == null || domains.size() <= 0) {
                return -2;
            }
            // Interruption is polled after each blocking step and turned into a TimeoutException,
            // handled below with the stage number.
            if (Thread.currentThread().isInterrupted()) {
                stage = 1;
                throw new TimeoutException();
            }
            l = System.currentTimeMillis();
            final HashMap<String, List<String>> domain_ips = new HashMap<String, List<String>>();
            post_data = new JSONObject();
            // Each domain's resolve time in milliseconds goes into post_data even when resolution
            // returns null; only non-null answers enter domain_ips.
            for (String domain : domains) {
                long l2 = System.currentTimeMillis();
                List<String> list3 = DnsResolver.resolveDomain(domain);
                long l3 = System.currentTimeMillis();
                post_data.put(domain, l3 - l2);
                if (Thread.currentThread().isInterrupted()) {
                    stage = 2;
                    throw new TimeoutException();
                }
                if (list3 != null) {
                    domain_ips.put(domain, list3);
                }
            }
            final int network_type = NetUtils.getNetworkType(context);
            // Stored records are kept per network type, so after a switch between Wi-Fi and mobile
            // the comparison uses a different set.
            HashMap<String, List<String>> LocalDomain_IPs = DnsRecordDb.getInstance(context).getRecords(
                    network_type);
            boolean isDnsChanged = isDnsChanged(context, domain_ips, LocalDomain_IPs);
            // joinList gives null when no system DNS server is found; it is replaced by an empty
            // string for the report.
            String dns_server_ips = NetUtils.joinList(DnsResolver.getSystemDns(context), ",");
            if (dns_server_ips == null) {
                dns_server_ips = "";
            }
            DnsPrefs dnsPrefs = new DnsPrefs(context);
            // Answer used when no check is needed: the last accepted result, or -2 if none was
            // stored.
            detection = dnsPrefs.prefs.getInt("c_d_n_s_r", -2);
            // A change with no resolved domains skips the upload and goes to the else branch.
            if (isDnsChanged && domain_ips.size() > 0) {
                JSONArray post_data_date = new JSONArray();
                String json = buildReportJson(context, domain_ips);
                detection = uploadRecords(context, json, domain_ips, post_data_date);
                if (Thread.currentThread().isInterrupted()) {
                    stage = 3;
                    throw new TimeoutException();
                }
                long l4 = System.currentTimeMillis();
                DnsReporter.report(context, "1040102", l, detection, post_data_date,
                        dns_server_ips, l4);
                // Only these four codes are stored and trigger the record refresh. Any other code
                // leaves the stored result, its time and the records as they were, so the next run
                // checks again.
                if (detection == 0 || detection == -7 || detection == -6 || detection == 1) {
                    dnsPrefs.editor.putInt("c_d_n_s_r", detection);
                    dnsPrefs.editor.putLong("l_c_e_x_p_t", System.currentTimeMillis());
                    dnsPrefs.commit();
                    // The writes run on their own thread so this method returns without waiting
                    // for the database; the thread captures domain_ips, network_type and context.
                    new Thread() {
                        public final void run() {
                            // Saves the current system DNS list first, so the next isDnsChanged
                            // compares against the servers used in this check.
                            DnsManager2.saveDnsIps(context);
                            try {
                                if (domain_ips != null && domain_ips.size() > 0) {
                                    Iterator it = domain_ips.entrySet().iterator();
                                    while (it.hasNext()) {
                                        Map.Entry entry = (Map.Entry) it.next();
                                        String cc = (String) entry.getKey();
                                        List<String> list = (List) entry.getValue();
                                        DnsRecordDb instance1 = DnsRecordDb.getInstance(context);
                                        final int networkType = network_type;
                                        try {
                                            String ips = NetUtils.joinList(list, ",");
                                            if (!TextUtils.isEmpty(ips)) {
                                                // Column i holds the comma-joined addresses, d the
                                                // domain and n the network type; a domain whose list
                                                // joins to nothing is not written.
                                                ContentValues contentValues = new ContentValues();
                                                contentValues.put("i", ips);
                                                contentValues.put("d", cc);
                                                contentValues.put("n", Integer.valueOf(networkType));
                                                // Updates the row for this domain and network type,
                                                // or inserts one when hasRecord finds none.
                                                if (!instance1.hasRecord(cc, networkType)) {
                                                    instance1.db.insert("dc", null, contentValues);
                                                } else {
                                                    // The network type is an int joined into the clause;
                                                    // the domain is passed as a bound argument.
                                                    instance1.db.update("dc", contentValues, "d=? and n=" + networkType, new String[]{cc});
                                                }
                                            }
                                        } catch (Throwable localThrowable) {
                                        }
                                    }
                                }
                            } catch (Throwable localThrowable) {
                            }
                        }
                    }.start();
                }
            } else {
                // No check was needed; this reports the stored result with flag 1.
                DnsReporter.report(context, "1040102", l, detection, 1,
                        null, dns_server_ips, System.currentTimeMillis());
            }
            // Example: a cloud code of -6 is stored as -6 above but returned as -1.
            if (detection <= -4) {
                detection = -1;
            }
            return detection;
        } catch (TimeoutException localTimeoutException) {
            DnsReporter.report(context, "1040105", l, -3, stage, post_data, null,
                    System.currentTimeMillis());
            return -3;
        } catch (Throwable localThrowable) {
            // Other errors are reported with status -2 and fall through to return -2.
            DnsReporter.report(context, "1040102", l, -2, 0,
                    null, null, System.currentTimeMillis());
        }
        return -2;
    }


    /**
     * Builds the request body: zid from DeviceIdentity, the system DNS servers as dnsip (an empty
     * array if none), and records mapping each domain to its address array. Returns an empty
     * string if any step throws.
     */
    private static String buildReportJson(Context context, HashMap<String, List<String>> dnsRecords) {
        String data = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("zid", DeviceIdentity.getZid(context));
            List<String> list2 = DnsResolver.getSystemDns(context);
            if (list2 == null || list2.size() <= 0) {
                jsonObject.put("dnsip", new JSONArray());
            } else {
                jsonObject.put("dnsip", new JSONArray(list2));
            }
            JSONObject jsonObject2 = new JSONObject();
            for (Map.Entry<String, List<String>> entry : dnsRecords.entrySet()) {
                String domain = entry.getKey();
                List<String> value = entry.getValue();
                jsonObject2.put(domain, new JSONArray(value));
            }
            jsonObject.put("records", jsonObject2);
            data = jsonObject.toString();
        } catch (Throwable localThrowable) {
        }
        return data;
    }

    /**
     * Stores the current system DNS servers, comma-joined, under l_d_n_i_p for isDnsChanged. When
     * none are found nothing is written, so the previous value stays.
     */
    public static void saveDnsIps(Context context) {
        try {
            String dnsList = NetUtils.joinList(DnsResolver.getSystemDns(context), ",");
            if (!TextUtils.isEmpty(dnsList)) {
                DnsPrefs preferences = new DnsPrefs(context);
                preferences.editor.putString("l_d_n_i_p", dnsList);
                preferences.commit();
            }
        } catch (Throwable localThrowable) {
        }
    }
}

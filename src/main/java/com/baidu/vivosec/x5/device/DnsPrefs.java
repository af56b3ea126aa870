/*
 * Holds DNS probing settings and state in one SharedPreferences file opened with
 * MODE_MULTI_PROCESS. Each getter reads one key with a fixed default, and each setter writes
 * through the single Editor made in the constructor and commits synchronously. Some setters also
 * store System.currentTimeMillis() under a companion key in the same commit, so a value and its
 * timestamp land together. Lists are flattened with "_" as separator, and the test site, gateway
 * and probe JSON strings pass through Codec with Base64.DEFAULT flags before storage and after
 * reading.
 */
package com.baidu.vivosec.x5.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.util.Arrays;
import java.util.List;

public class DnsPrefs {
    private SharedPreferences prefs;
    /**
     * Shared by every setter; puts build up on this one Editor until a commit, so anything put but
     * not committed is written by whichever commit runs next.
     */
    private SharedPreferences.Editor editor;

    /**
     * Declared to throw Throwable, so callers must catch; ReceiverWork builds it inside its own
     * try block.
     */
    public DnsPrefs(Context appCtx) throws Throwable {
        this.prefs = appCtx.getSharedPreferences("encdns_p_s_n", Context.MODE_MULTI_PROCESS);
        this.editor = this.prefs.edit();
    }

    /**
     * The boolean returned by commit() is discarded, and any throwable is logged instead of
     * propagated, so setters that use this never throw from the commit itself.
     */
    private void commitSafely() {
        try {
            editor.commit();
        } catch (Throwable e) {
            AppLogger.logThrowable(e);
        }
    }

    /**
     * No key written by this class is read here; the result is 700 unless something else stored a
     * value.
     */
    public int getWifiTimeout() {
        return prefs.getInt("d_p_c_w_t", 700);
    }

    /**
     * Like the Wi-Fi timeout, this is read-only here and falls back to 950.
     */
    public int get3gTimeout() {
        return prefs.getInt("d_p_c_3g_t", 950);
    }

    /**
     * The host is appended to the key prefix, so each host keeps its own counter starting at 0; a
     * null host becomes the key suffix "null" through string concatenation.
     */
    public int getResolveCount(String host) {
        return prefs.getInt("d_r_c_" + host, 0);
    }

    public void setResolveCount(String host, int count) {
        editor.putInt("d_r_c_" + host, count);
        commitSafely();
    }

    public long getLastDetectTime() {
        // Set only as a side effect of setLastDetectHost; 0 means no detect host was ever
        // recorded.
        return prefs.getLong("l_p_d_t", 0);
    }

    public void setDetectInterval(long minutes) {
        editor.putLong("p_d_t_f", minutes);
        commitSafely();
    }

    public long getDetectInterval() {
        // Default of 1440, which is 24 hours if the value is read as minutes as the setter
        // parameter suggests.
        return prefs.getLong("p_d_t_f", 1440);
    }

    public void setCacheExpireInterval(long minutes) {
        editor.putLong("c_e_x_p_f", minutes);
        commitSafely();
    }

    public long getCacheExpireInterval() {
        return prefs.getLong("c_e_x_p_f", 1440);
    }

    /**
     * Written only by setDnsServerRank, which stamps it whenever a rank is saved.
     */
    public long getLastCacheExpireTime() {
        return prefs.getLong("l_c_e_x_p_t", 0);
    }

    /**
     * Rank and timestamp go into one commit, so getLastCacheExpireTime always reflects the most
     * recent rank write.
     */
    public void setDnsServerRank(int rank) {
        editor.putInt("c_d_n_s_r", rank);
        editor.putLong("l_c_e_x_p_t", System.currentTimeMillis());
        commitSafely();
    }

    public int getDnsServerRank() {
        // Returns -2 when no rank was ever stored.
        return prefs.getInt("c_d_n_s_r", -2);
    }

    /**
     * Save dns fallback list, joined with "_".
     */
    public void saveDnsFallbackList(String[] hosts) {
        try {
            StringBuilder sb = new StringBuilder();
            for (String host : hosts) {
                sb.append(host).append("_");
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            editor.putString("d_l_f_c", sb.toString());
            editor.commit();
        } catch (Throwable e) {
            AppLogger.logThrowable(e);
        }
    }

    /**
     * Get dns fallback list; null when nothing is stored.
     */
    public String[] getDnsFallbackList() {
        try {
            String host = prefs.getString("d_l_f_c", "");
            if (TextUtils.isEmpty(host)) {
                return null;
            } else {
                return host.split("_");
            }
        } catch (Throwable e) {
            AppLogger.logThrowable(e);
        }
        return new String[0];
    }

    /**
     * Set the check's "matchall" flag: 1 when every address must match.
     */
    public void setDnsMatchAll(int matchAll) {
        editor.putInt("c_d_n_s_ct", matchAll);
        commitSafely();
    }

    /**
     * Get the check's "matchall" flag.
     */
    public int getDnsMatchAll() {
        // Defaults to 1, so every address must match until a value is stored.
        return prefs.getInt("c_d_n_s_ct", 1);
    }

    public void recordRequestTime() {
        editor.putLong("l_r_r_t", System.currentTimeMillis());
        commitSafely();
    }

    public long getLastRequestTime() {
        return prefs.getLong("l_r_r_t", 0);
    }

    public void setLocalDnsIp(String dnsIp) {
        editor.putString("l_d_n_i_p", dnsIp);
        commitSafely();
    }

    public String getLocalDnsIp() {
        return prefs.getString("l_d_n_i_p", "");
    }

    /**
     * Host and timestamp share one commit, which keeps getLastDetectTime paired with
     * getLastDetectHost.
     */
    public void setLastDetectHost(String host) {
        editor.putString("l_p_d_n", host);
        editor.putLong("l_p_d_t", System.currentTimeMillis());
        commitSafely();
    }

    public String getLastDetectHost() {
        return prefs.getString("l_p_d_n", "");
    }

    /**
     * ReceiverWork compares this value with System.currentTimeMillis(), so it is expected in
     * milliseconds; commit errors here reach the caller.
     */
    public void setDnsCacheTime(long time) {
        editor.putLong("l_d_c_t", time);
        editor.commit();
    }

    public long getDnsCacheTime() {
        return prefs.getLong("l_d_c_t", 0);
    }

    public void setDnsTimeout(int timeout) {
        editor.putInt("dns_t_o", timeout);
        editor.commit();
    }

    public int getDnsTimeout() {
        return prefs.getInt("dns_t_o", 0);
    }

    public void setDnsCacheExpire(long minutes) {
        editor.putLong("d_c_e_x_t", minutes);
        commitSafely();
    }

    public long getDnsCacheExpire() {
        // Default of 30; ReceiverWork multiplies it by 60000 to get milliseconds.
        return prefs.getLong("d_c_e_x_t", 30);
    }

    public boolean isDnsProxyEnabled() {
        // Defaults to true when never set.
        return prefs.getBoolean("d_f_d_n_p", true);
    }

    public void setDnsProxyEnabled(boolean enabled) {
        editor.putBoolean("d_f_d_n_p", enabled);
        commitSafely();
    }

    /**
     * Empty input or an empty encoded result returns early and leaves any earlier stored value
     * untouched; errors go to ErrorReporter instead of AppLogger.
     */
    public void saveTestSiteAddress(String siteInfo) {
        try {
            if (TextUtils.isEmpty(siteInfo)) return;
            String encSiteInfo = Codec.encode(siteInfo.getBytes(), Base64.DEFAULT);
            if (TextUtils.isEmpty(encSiteInfo)) return;
            editor.putString("s_t_s_ad", encSiteInfo);
            commitSafely();
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Returns a fixed-size list from Arrays.asList, so add or remove on it throws
     * UnsupportedOperationException; null means nothing stored, an empty decoded text, or a
     * failure.
     */
    public List<String> getTestSiteAddresses() {
        try {
            String encSiteInfo = prefs.getString("s_t_s_ad", "");
            if (TextUtils.isEmpty(encSiteInfo)) return null;
            String addresses = new String(Codec.decode(encSiteInfo, Base64.DEFAULT), "utf-8");
            if (TextUtils.isEmpty(addresses)) return null;
            return Arrays.asList(addresses.split("_"));
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
        return null;
    }

    public void saveCachedDnsGateway(String dnsGateway) {
        try {
            if (TextUtils.isEmpty(dnsGateway)) return;
            String encDnsGateway = Codec.encode(dnsGateway.getBytes(), Base64.DEFAULT);
            if (TextUtils.isEmpty(encDnsGateway)) return;
            editor.putString("c_d_c_g", encDnsGateway);
            commitSafely();
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Every failure is reported and returns "", because gateway is assigned only once the decoded
     * String has been built.
     */
    public String getCachedDnsGateway() {
        String gateway = "";
        try {
            String encGateway = prefs.getString("c_d_c_g", "");
            gateway = new String(Codec.decode(encGateway, Base64.DEFAULT), "utf-8");
            if (TextUtils.isEmpty(gateway)) return "";
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
        return gateway;
    }

    public void setIpInfoServer(String server) {
        try {
            editor.putString("c_i_i_p_s", server);
            editor.commit();
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
    }

    public void setDnsIpServer(String server) {
        try {
            editor.putString("c_d_i_p_s", server);
            editor.commit();
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * A null json throws on getBytes inside the try, so nothing is stored and the error is
     * reported.
     */
    public void setPingDetectJson(String json) {
        try {
            String encoded = Codec.encode(json.getBytes(), Base64.DEFAULT);
            editor.putString("c_p_d_j_s", encoded);
            editor.commit();
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Decodes with the platform default charset, unlike the "utf-8" used by the test site and
     * gateway getters; "" on failure.
     */
    public String getPingDetectJson() {
        try {
            String encoded = prefs.getString("c_p_d_j_s", "");
            return new String(Codec.decode(encoded, Base64.DEFAULT));
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
        return "";
    }

    public void setEchoProbeJson(String json) {
        try {
            String encoded = Codec.encode(json.getBytes(), Base64.DEFAULT);
            editor.putString("c_e_p_j_s", encoded);
            editor.commit();
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
    }

    public String getEchoProbeJson() {
        try {
            String encoded = prefs.getString("c_e_p_j_s", "");
            return new String(Codec.decode(encoded, Base64.DEFAULT));
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
        return "";
    }
}

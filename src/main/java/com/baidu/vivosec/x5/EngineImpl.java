/*
 * Singleton front end that connects one Android Context to a DNS resolution engine. init sets up
 * recurring alarms, registers a connectivity-change handler through the bridge from ErrorReporter,
 * and refreshes policy and runs a DNS check when on Wi-Fi. Three lookup methods first add each
 * valid, non-IP domain to the fallback host list kept in DnsPrefs, then pass the query to
 * DnsManager or DnsPolicy. setDomainList replaces that list and prefetches it on a background
 * thread. setPkgNameVersion should run before init, because init registers under
 * MyApplication.pkgName.
 */
package com.baidu.vivosec.x5;

import android.app.AlarmManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Pair;

import com.baidu.vivosec.ac.FI;
import com.baidu.vivosec.x5.device.AlarmScheduler;
import com.baidu.vivosec.x5.device.AppLogger;
import com.baidu.vivosec.x5.device.DeviceInfo;
import com.baidu.vivosec.x5.device.DnsManager;
import com.baidu.vivosec.x5.device.DnsPolicy;
import com.baidu.vivosec.x5.device.DnsPrefs;
import com.baidu.vivosec.x5.device.DnsStatusProbe;
import com.baidu.vivosec.x5.device.ErrorReporter;
import com.baidu.vivosec.x5.device.PrivacyProxy;
import com.baidu.vivosec.x5.dns2.DnsResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EngineImpl {

    /**
     * Created lazily by getInstance and never reset, so the Context from the first call is kept
     * for the life of the process.
     */
    private static EngineImpl sInstance = null;

    private Context mContext = null;
    public static String sAppkey = "";
    public static String sSecKey = "";
    
    /**
     * Created once in init and reused so that unload passes the same filter object to bridge.ur
     * that was registered. It stays null if init never reached registration, and unload then skips
     * unregistering.
     */
    private IntentFilter mNetChangeFilter = null;

    private EngineImpl(Context context) {
        mContext = context;
    }

    /**
     * Synchronized so two concurrent first calls cannot create two instances. Later calls ignore
     * their context argument.
     */
    public synchronized static EngineImpl getInstance(Context context) {
        if (sInstance == null)
            sInstance = new EngineImpl(context);
        return sInstance;
    }

    public void setSecurityVerifyInfo(String appkey, String seckey) {
        sAppkey = appkey;
        sSecKey = seckey;
    }

    /**
     * A null or empty argument leaves the current MyApplication value unchanged.
     */
    public void setPkgNameVersion(String pkgName, String version) {
        if (!TextUtils.isEmpty(pkgName))
            MyApplication.pkgName = pkgName;
        if (!TextUtils.isEmpty(version))
            MyApplication.version = version;
    }

    /**
     * Any Throwable is reported and swallowed, and the steps after the failing one are skipped.
     * The method returns true in every case, so the result does not show whether setup finished.
     */
    public synchronized boolean init(int runfromPlugin, boolean host) {
        try {
            
            PrivacyProxy.initPrivacySdk(mContext, "vivosec");
            
            AlarmScheduler.scheduleAlarm(mContext,
                    "com.baidu.vivosec.encdns.action.dn_h_p", "handleDomWork",
                    AlarmManager.INTERVAL_HOUR, 12, true);
            
            AlarmScheduler.scheduleDailyAlarm(mContext, "com.baidu.vivosec.encdns.action.d_y",
                    10, true);
            
            
            FI bridge = ErrorReporter.getBridge();
            if (bridge != null) {
                if (mNetChangeFilter == null) {
                    mNetChangeFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                }
                
                // The receiver is named by class and method strings, and it is registered only
                // when a bridge is available.
                bridge.r(MyApplication.pkgName, mNetChangeFilter, 
                        "com.baidu.vivosec.x5.receiver.ReceiverWork", "doNetChanged");
            }

            ErrorReporter.activate(mContext);

            AlarmScheduler.scheduleAlarm(mContext,
                    "com.baidu.vivosec.encdns.action.d_g_c", "handleGDIDWork",
                    AlarmManager.INTERVAL_DAY, 17, true);


            // The policy update and DNS check run only when the device is connected and on Wi-Fi.
            // Otherwise init finishes without them.
            if (DeviceInfo.isNetworkConnected(mContext)
                    && DeviceInfo.isWifiConnected(mContext)) {

                DnsPolicy.updatePolicy(mContext);

                DnsPolicy.runDnsCheck(mContext);
            }

        } catch (Throwable e) {
            ErrorReporter.reportError(e);
        }
        return true;
    }

    public void unload() {
        FI bridge = ErrorReporter.getBridge();
        // Unregistering needs both the bridge and the filter that init stored.
        if (bridge != null && mNetChangeFilter != null) {
            bridge.ur(MyApplication.pkgName, mNetChangeFilter, "com.baidu.vivosec.x5.receiver.ReceiverWork", "doNetChanged");
        }
        
        AlarmScheduler.scheduleAlarm(mContext,
                "com.baidu.vivosec.encdns.action.dn_h_p", "handleDomWork",
                AlarmManager.INTERVAL_HOUR, 12, true);
        AlarmScheduler.scheduleAlarm(mContext,
                "com.baidu.vivosec.encdns.action.d_g_c", "handleGDIDWork",
                AlarmManager.INTERVAL_DAY, 17, true);
    }

    /**
     * Failures are swallowed here without a report, unlike most other methods.
     */
    public void setBusy(boolean flag) {
        try {
            FI bridge = ErrorReporter.getBridge();
            if (bridge != null)
                bridge.sp(MyApplication.pkgName, flag);

        } catch (Throwable e) {
        }
    }

    public int getDnsIPStatus() {
        return DnsStatusProbe.getDefaultDnsStatus(mContext);
    }

    public int getDnsIPStatus(int timeout) {
        return DnsStatusProbe.getDnsStatus(mContext, timeout);
    }


    /**
     * Recording the domain happens before resolution. A failure while recording is reported but
     * does not stop the lookup.
     */
    public Pair<Integer, String[]> getIPsByDomain(String domain){
        // remember the queried domain in the stored host list
        if (DeviceInfo.isValidHost(domain) && !ErrorReporter.isIpAddress(domain)) {
            try {
                DnsPrefs dp = new DnsPrefs(mContext);
                String[] hlist = dp.getDnsFallbackList();
                ArrayList<String> hostList = new ArrayList<>();
                // A null or empty stored list starts an empty list instead of failing.
                if(hlist != null && hlist.length > 0){
                    hostList.addAll(Arrays.asList(hlist));
                }
                // The contains check keeps out duplicates and skips the write when the domain is
                // already stored. For example, stored [a.com] plus query b.com saves [a.com,
                // b.com], and a second query for a.com writes nothing.
                if(!hostList.contains(domain)){
                    hostList.add(domain);
                    dp.saveDnsFallbackList(hostList.toArray(new String[hostList.size()]));
                }
            } catch (Throwable e) {
                ErrorReporter.reportError(e);
            }
        }

        return DnsManager.getInstance(mContext).resolveIps(domain, 0, null);
    }

    /**
     * Records the domain exactly as getIPsByDomain does, but resolves through resolveIpsWithPort.
     */
    public Pair<Integer, String[]> getIPsByDomainTtl(String domain){
            if (DeviceInfo.isValidHost(domain) && !ErrorReporter.isIpAddress(domain)) {
                try {
                    DnsPrefs dp = new DnsPrefs(mContext);
                    String[] hlist = dp.getDnsFallbackList();
                    ArrayList<String> hostList = new ArrayList<>();
                    if(hlist != null && hlist.length > 0){
                        hostList.addAll(Arrays.asList(hlist));
                    }
                    if(!hostList.contains(domain)){
                        hostList.add(domain);
                        dp.saveDnsFallbackList(hostList.toArray(new String[hostList.size()]));
                    }
                } catch (Throwable e) {
                    ErrorReporter.reportError(e);
                }
            }

            return DnsManager.getInstance(mContext).resolveIpsWithPort(domain, 0, null);
    }

    /**
     * Same recording step, but the answer comes from DnsPolicy.getDnsResult and not from
     * DnsManager.
     */
    public Pair<Integer, String[]> getIPsByDomainCheck(String domain){
        if (DeviceInfo.isValidHost(domain) && !ErrorReporter.isIpAddress(domain)) {
            try {
                DnsPrefs dp = new DnsPrefs(mContext);
                String[] hlist = dp.getDnsFallbackList();
                ArrayList<String> hostList = new ArrayList<>();
                if(hlist != null && hlist.length > 0){
                    hostList.addAll(Arrays.asList(hlist));
                }
                if(!hostList.contains(domain)){
                    hostList.add(domain);
                    dp.saveDnsFallbackList(hostList.toArray(new String[hostList.size()]));
                }
            } catch (Throwable e) {
                ErrorReporter.reportError(e);
            }
        }

        return DnsPolicy.getDnsResult(mContext, domain);
    }

    /**
     * Unlike the other lookups, this does not add anything to the stored host list.
     */
    public Pair<Integer, Map<String, String>> getIPsUrlByDomainUrl(String domainurl){
        return DnsManager.getInstance(mContext).resolveUrl(domainurl);
    }

    public synchronized void setDomainList(List<String> domains) {
        try {
            List<String> hostList = new ArrayList<>();
            Iterator<String> iterator = domains.iterator();
            while (iterator.hasNext()){
                String domain = iterator.next();
                if(DeviceInfo.isValidHost(domain) && !ErrorReporter.isIpAddress(domain)){
                    hostList.add(domain);
                }
            }
            // If no entry survives the filter, the stored list and any prefetch are left
            // untouched.
            if(hostList.size() <= 0)return;

            String[] hlist = hostList.toArray(new String[hostList.size()]);

            DnsPrefs dp = new DnsPrefs(mContext);
            dp.saveDnsFallbackList(hlist);

            // Prefetching runs on its own thread, so the method returns, and releases its lock,
            // before the prefetch finishes.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DnsManager.getInstance(mContext).prefetchDomains();
                }
            }).start();

        } catch (Throwable e) {
            ErrorReporter.reportError(e);
        }
    }

    public void setRunStatus(int status){

    }

    /**
     * Returns false only when storing the timeout throws. The value itself is not checked here.
     */
    public boolean setDnsTimeOut(int timeout){
        boolean result = false;
        try {
            DnsPrefs dp = new DnsPrefs(mContext);

            dp.setDnsTimeout(timeout);

            result = true;
        } catch (Throwable e) {
            ErrorReporter.reportError(e);
        }
        return result;
    }

    /**
     * A diagnostic call that returns at once. The result is only written to AppLogger and never
     * returned to the caller.
     */
    public void udpDns(final String dnsHost, final String testHost) {
        try {

            (new Thread(new Runnable() {
                @Override
                public void run() {
                    DnsResolver dr = new DnsResolver(mContext, dnsHost);
                    List<String> result = dr.resolve(testHost);
                    if (result != null && !result.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        Iterator<String> iterator = result.iterator();
                        while (iterator.hasNext()) {
                            sb.append(iterator.next()).append(", ");
                        }

                        // Removes the trailing ", " that the loop adds after the last entry, so
                        // "a, b, " becomes "a, b". The non-empty check above ensures there are at
                        // least two characters to cut.
                        String resultListStr = sb.substring(0, sb.length() - 2);
                        AppLogger.log("udpDns ip result = " + resultListStr);

                    } else {
                        AppLogger.log("udpDns ip list is null");
                    }
                }
            })).start();
            
        } catch (Throwable e) {
            ErrorReporter.reportError(e);
        }
    }

    /**
     * Runs only on a connected Wi-Fi network. Any failure, including bad JSON, is reported and
     * ends the run.
     */
    public void dailyWorks(){
        try {
            if (DeviceInfo.isNetworkConnected(mContext)
                    && DeviceInfo.isWifiConnected(mContext)) {

                AppLogger.log("dailyWorks");

                DnsPrefs dp = new DnsPrefs(mContext);
                String policy = dp.getEchoProbeJson();
                AppLogger.log("external policy: "+policy);
                // Each numbered key switches one step on or off. optInt returns 0 for a missing
                // key, so a missing "1" stops everything before refresh is called.
                JSONObject jo = new JSONObject(policy);
                if(jo.optInt("1") == 0)return;

                ErrorReporter.refresh(mContext);
                
                // Keys "2", "3" and "4" each enable their step only when set to exactly 1. For
                // example, {"1":1,"3":1} refreshes and updates policy but skips the probe and the
                // DNS check.
                if(jo.optInt("2") == 1)
                    DnsStatusProbe.getDnsStatusFrom(mContext, 30, true);

                if(jo.optInt("3") == 1)
                    DnsPolicy.updatePolicy(mContext);

                if(jo.optInt("4") == 1) {
                    AppLogger.log("init pull GDID cloud config");
                    DnsPolicy.runDnsCheck(mContext);
                }
            }
        } catch (Throwable e) {
            ErrorReporter.reportError(e);
        }

    }

}

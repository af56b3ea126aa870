/*
 * Talks to the DNS service through DnsApiClient and the inherited form requests. fetchDomains
 * downloads the list of domains to check, resolveRecords uploads local query results and turns the
 * verdict into a status code, and syncConfig pulls policy settings into DnsPrefs. Each request
 * uses a fresh random 16-character session key, which the service receives RSA-encrypted in the
 * URL. Replies carry their own RSA-wrapped AES key, which is unwrapped with the device key.
 * Intervals and flags from replies are written to DnsPrefs, and resolveRecords may schedule the
 * daily alarm.
 */
package com.baidu.vivosec.x5.dns;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import com.baidu.vivosec.x5.device.AlarmScheduler;
import com.baidu.vivosec.x5.device.AppLogger;
import com.baidu.vivosec.x5.device.Base64Encoder;
import com.baidu.vivosec.x5.device.CryptoBridge;
import com.baidu.vivosec.x5.device.DeviceIdProvider;
import com.baidu.vivosec.x5.device.DeviceInfo;
import com.baidu.vivosec.x5.device.DnsPolicy;
import com.baidu.vivosec.x5.device.DnsPrefs;
import com.baidu.vivosec.x5.device.ErrorReporter;
import com.baidu.vivosec.x5.device.GzipCodec;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DnsResolver
        extends DnsRequester {

    /**
     * Static, so it is shared by all instances for the life of the process; true means an
     * unchanged interval still has to schedule the daily alarm once.
     */
    private static boolean intervalNotified = true;

    public DnsResolver(Context context, Handler handler) {
        super(context, handler);
    }

    /**
     * Expects JSON with "skey", a Base64 RSA-wrapped AES key, and "data", Base64 AES ciphertext.
     * Returns null if either is missing or empty; decoding and crypto errors propagate to the
     * caller.
     */
    private String decryptPayload(Context context, String payload)
            throws Throwable {
        JSONObject ret = new JSONObject(payload);
        String skey = ret.optString("skey");
        String data = ret.optString("data");
        if (!TextUtils.isEmpty(data) && !TextUtils.isEmpty(skey)) {

            byte[] pubKey = Base64Encoder.encodeKey(DeviceIdProvider.getDeviceKey(context)).getBytes();
            byte[] aesKey = CryptoBridge.rsaDecrypt(Base64.decode(skey, Base64.DEFAULT), pubKey);
            byte[] cipherText = Base64.decode(data, Base64.DEFAULT);

            byte[] dataBody = CryptoBridge.aesDecrypt(cipherText, aesKey);
            return new String(dataBody);
        }
        return null;
    }

    public List<String> fetchDomains(Context context) {
        String skey;
        try {
            // 随机生成aeskey
            skey = DeviceInfo.randomString(16);
            // The random key reaches the service only inside the request URL; the reply is
            // decrypted with the key it carries, not this one.
            Map<String, String> headers = DnsApiClient.getInstance().fetchDomainList(context, skey);
            if (headers == null || headers.size() <= 0) {
                return null;
            }

            int retry = 3;
            int timeout = 20000;

            String response = null;
            boolean interrupted = false;

            // Pre-decrement from 3 allows at most three attempts (retry 2, 1, 0), and the loop
            // stops early once a response is set.
            while (--retry >= 0) {
                if (response != null) {
                    break;
                }

                try {
                    this.setConnectTimeout(timeout);
                    this.setReadTimeout(timeout);

                    // 得到返回值的字串
                    response = this.getForm(headers);

                } catch (Throwable th) {
                    // SocketTimeoutException is an IOException, so it is tested first. A timeout
                    // retries with 10 s more (20 s, 30 s, 40 s), other IO errors retry with the
                    // same timeout, and anything else ends the loop.
                    boolean isTimeOutException = (th instanceof  SocketTimeoutException);
                    boolean isIOException     = (th instanceof IOException);
                    if (isTimeOutException) {
                        timeout += 10000;
                    } else if (!isIOException) {
                        break;
                    }
                } finally {
                    // Checked in finally, so an interrupt seen after any attempt makes the method
                    // give up even if a response arrived.
                    if (Thread.currentThread().isInterrupted()) {
                        interrupted = true;
                    }
                }
            }
            if(interrupted){
                return null;
            }
            if(TextUtils.isEmpty(response))  {
                return null;
            }
            String ret = decryptPayload(context, response);
            if (TextUtils.isEmpty(ret)){
                return null;
            }
            JSONObject result = new JSONObject(ret);

            // 解析时间间隔
            try {
                DnsPrefs prefs = new DnsPrefs(context);
                long curr = prefs.getDetectInterval();
                // A missing or non-numeric "timeout" throws and is ignored here, keeping the
                // stored interval; zero or negative values are ignored too.
                long detectTimeout = result.getLong("timeout");
                if (detectTimeout > 0
                        && curr != detectTimeout) {
                    prefs.setDetectInterval(detectTimeout);
                }
            } catch (Throwable e) {
            }

            // 解析域名列表
            JSONArray domains = result.getJSONArray("domains");
            if (null != domains && domains.length() > 0) {
                List<String> tmpDomains = new ArrayList<>();
                for (int i = 0; i < domains.length(); ++i) {
                    String tmpDomain = domains.getString(i);
                    // Keeps first-seen order while dropping empty and duplicate entries, e.g.
                    // ["a","","a","b"] gives [a, b].
                    if (!TextUtils.isEmpty(tmpDomain)
                            && !tmpDomains.contains(tmpDomain)) {
                        tmpDomains.add(tmpDomain);
                    }
                }
                return tmpDomains;
            }
        } catch (Throwable tr) {
        }
        return null;
    }

    /**
     * Returns 1 for a hijack verdict, -2 with no headers or an empty reply, -3 when interrupted,
     * and -4 when the reply does not decrypt to text. It returns -5 when records fail to parse, -6
     * or -7 for a negative dnsip or record verdict, 0 otherwise and -8 on any other error. Domains
     * with record status 1 or -1 are appended to notifications. schedule decides whether interval,
     * alarm and proxy settings are applied.
     */
    public int resolveRecords(Context context,
                              String queries,
                              HashMap<String, List<String>> dnsIps,
                              JSONArray notifications,
                              boolean schedule) {
        try {
            String skey = DeviceInfo.randomString(16);
            Map<String, String> headers = DnsApiClient.getInstance().fetchHijackCheck(context, skey);
            if (headers == null || headers.size() <= 0) {
                return -2;
            }
            byte[] tmpContent = queries.getBytes();
            byte[] dataBody = GzipCodec.gzipCompress(tmpContent);
            // The gzipped queries are AES-encrypted with the same random key that fetchHijackCheck
            // sends RSA-encrypted in the URL.
            byte[] encryptedDataBody = CryptoBridge.aesEncrypt(dataBody, skey.getBytes());

            int retry = 3;
            int timeout = 20000;

            String response = null;
            boolean interrupted = false;

            while (--retry >= 0) {
                if (response != null) {
                    break;
                }

                try {
                    setConnectTimeout(timeout);
                    setReadTimeout(timeout);

                    response = postForm(headers, encryptedDataBody);
                } catch (Throwable th) {
                    boolean isTimeOutException = (th instanceof SocketTimeoutException);
                    boolean isIOException = (th instanceof IOException);
                    if (isTimeOutException) {
                        timeout += 10000;
                    } else if (!isIOException) {
                        break;
                    }
                } finally {
                    if (Thread.currentThread().isInterrupted()) {
                        interrupted = true;
                    }

                }
            }
            if (interrupted) {
                return -3;
            }
            if(TextUtils.isEmpty(response)){
                return -2;
            }
            String ret = decryptPayload(context, response);
            if(TextUtils.isEmpty(ret)){
                return -4;
            }
            JSONObject result = new JSONObject(ret);

            DnsPrefs prefs = new DnsPrefs(context);

            // 解析是否全部匹配
            try {
                prefs.setDnsMatchAll(result.getInt("matchall"));
            } catch (Throwable e) {
            }

            // 解析缓存过期时间
            try {
                long curr = prefs.getCacheExpireInterval();
                long cacheExpireInterval = result.getLong("timeout");
                if (cacheExpireInterval > 0
                        && curr != cacheExpireInterval) {
                    prefs.setCacheExpireInterval(cacheExpireInterval);
                }
            } catch (Throwable e) {
            }

            // 解析DNS过期时间
            if (schedule) {
                try {
                    long curr = prefs.getDnsCacheExpire();
                    long dnsExpireInterval = result.getLong("interval");
                    if (dnsExpireInterval > 0) {
                        // 间隔变化时重新调度；首次运行时也调度一次
                        if (curr != dnsExpireInterval) {
                            prefs.setDnsCacheExpire(dnsExpireInterval);
                            AlarmScheduler.scheduleDailyAlarm(context, "com.baidu.vivosec.encdns.action.d_y", 10, true);
                        }  else {
                            if (intervalNotified) { // 初始化通知过了就不要再重新创建定时了
                                intervalNotified = false;
                                AlarmScheduler.scheduleDailyAlarm(context, "com.baidu.vivosec.encdns.action.d_y", 10, true);
                            }
                        }
                    } else {
                        // A zero or negative interval always schedules and resets
                        // intervalNotified, so a later run with an unchanged positive interval
                        // schedules once more.
                        AlarmScheduler.scheduleDailyAlarm(context, "com.baidu.vivosec.encdns.action.d_y", 10, true);
                        intervalNotified = true;
                    }
                    // Reached only when "interval" parsed; a missing key throws and skips both the
                    // alarm logic and this flag.
                    DnsPolicy.enabled = false;
                } catch (Throwable e) {
                }
                try {
                    prefs.setDnsProxyEnabled(result.getBoolean("secdns"));
                } catch (Throwable e) {
                }
            }

            // Stays -5 only if reading "records" throws, for example when the key is absent or a
            // status is not an integer.
            int status = -5;
            // json解析解析错误
            try {
                JSONObject records = result.getJSONObject("records");
                List<Integer> recordStatuses = new ArrayList<>();
                if (null != records && records.length() > 0) {
                    for (Iterator<String> it = records.keys(); it.hasNext();) {
                        String domain = it.next();
                        int recordStatus = records.getInt(domain);
                        if (recordStatus == 1
                                || recordStatus == -1) {
                            JSONObject notification = new JSONObject();
                            notification.put("1", domain);
                            notification.put("2", recordStatus);
                            notification.put("3", dnsIps.get(domain));
                            notifications.put(notification);
                        }
                        if (!recordStatuses.contains(recordStatus)) {
                            recordStatuses.add(recordStatus);
                        }
                    }
                }
                // Status 1 outranks -1, which outranks everything else; an empty records object
                // gives 0. Example: {"a.com":0,"b.com":-1} gives -1.
                if (recordStatuses.contains(1)) {
                    status = 1;
                } else if (recordStatuses.contains(-1)){
                    status = -1;
                } else {
                    status = 0;
                }

            } catch (Throwable e) {
                AppLogger.logThrowable(e);
            }

            // 判断是否 DNS 劫持
            int dnsip = result.getInt("dnsip");
            // dnsip 0 with status -1 returns -7, dnsip -1 with status 0 returns -6, and dnsip 1
            // returns 1 whatever the records say.
            if (dnsip == 1 || status == 1) {
                return 1;
            }
            if(dnsip == -1) {
                return -6;
            } else if(status == -1) {
                return -7;
            }
            return status == -5 ? -5 : 0;

        } catch (Throwable tr) {
            AppLogger.logThrowable(tr);
        }
        return -8;
    }

    /**
     * Makes one attempt with no retry, using the inherited context and whatever timeouts were last
     * set.
     */
    public void syncConfig() {
        try{
            String skey = DeviceInfo.randomString(16);
            byte[] pubKey= Base64Encoder.encodeKey(DeviceIdProvider.getDeviceKey(context)).getBytes();
            byte[] encryptedSkey = CryptoBridge.rsaEncrypt(skey.getBytes(),pubKey);
            // fetchPcfConfig appends the key verbatim, so it is RSA-encrypted, Base64 encoded and
            // URL encoded here first.
            String escapedSkey = URLEncoder.encode(Base64.encodeToString(encryptedSkey,Base64.DEFAULT));

            Map<String, String> headers = DnsApiClient.getInstance().fetchPcfConfig(context, escapedSkey);
            if (headers == null || headers.size() <= 0) {
                return ;
            }
            JSONObject request = new JSONObject();
            request.put("l", 100018);

            byte[] tmpContent = request.toString().getBytes();
            byte[] dataBody = GzipCodec.gzipCompress(tmpContent);
            byte[] encryptedDataBody = CryptoBridge.aesEncrypt(dataBody, skey.getBytes());

            String response = postForm(headers, encryptedDataBody);

            if (TextUtils.isEmpty(response)) {
                return ;
            }

            try {
                JSONObject responseJson = new JSONObject(response);
                String responseSkey = responseJson.optString("skey");
                // The reply carries its ciphertext under "response" rather than decryptPayload's
                // "data", so the unwrapping is done inline.
                String responseData = responseJson.optString("response");
                byte[] skeyByte = Base64Encoder.encodeKey(DeviceIdProvider.getDeviceKey(context)).getBytes();
                byte[] keyBody = CryptoBridge.rsaDecrypt(Base64.decode(responseSkey.getBytes(), Base64.DEFAULT), skeyByte);
                byte[] responseBody = Base64.decode(responseData.getBytes(), Base64.DEFAULT);

                byte[] decryptedBody = CryptoBridge.aesDecrypt(responseBody,keyBody);
                String responseContent = new String(decryptedBody);

                if (TextUtils.isEmpty(responseContent)) {
                    return ;
                }

                responseJson = new JSONObject(responseContent);
                String pcf = responseJson.optString("f", "");

                DnsPrefs prefs = new DnsPrefs(context);

                // The raw "f" string is stored before it is parsed, so it is kept even if parsing
                // below fails.
                prefs.saveCachedDnsGateway(pcf);

                JSONObject pcfJson = new JSONObject(pcf);
                // If "p" or any of its "1", "2" or "3" objects is absent, a toString call throws
                // and the error is reported; settings already written stay written.
                JSONObject policyJson = pcfJson.optJSONObject("p");
                JSONObject location = policyJson.optJSONObject("1");
                JSONObject dnsIp = policyJson.optJSONObject("2");
                JSONObject echo = policyJson.optJSONObject("3");
                prefs.setIpInfoServer(location.toString());
                prefs.setDnsIpServer(dnsIp.toString());
                prefs.setEchoProbeJson(echo.toString());

            } catch (Throwable tr) {
                ErrorReporter.report(tr);
            }
        } catch (Throwable tr) {
            ErrorReporter.report(tr);
        }
    }
}

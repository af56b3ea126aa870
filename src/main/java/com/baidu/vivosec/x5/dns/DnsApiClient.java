/*
 * Builds request URLs for the DNS service and resolves them through DnsManager into the maps that
 * DnsResolver passes to its form requests. The query-style URLs carry the app key, a seconds
 * timestamp, a signature from ErrorReporter and the caller's session key, RSA-encrypted here with
 * the device key. fetchPcfConfig puts those fields in the path instead and expects a key that is
 * already encoded. Each fetch returns null unless resolveUrl reports a positive status.
 */
package com.baidu.vivosec.x5.dns;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.baidu.vivosec.x5.device.AppLogger;
import com.baidu.vivosec.x5.device.Base64Encoder;
import com.baidu.vivosec.x5.device.CryptoBridge;
import com.baidu.vivosec.x5.device.DeviceIdProvider;
import com.baidu.vivosec.x5.device.DnsManager;
import com.baidu.vivosec.x5.device.ErrorReporter;

import java.net.URLEncoder;
import java.util.Map;

public class DnsApiClient
{
  /**
   * Holds the base URL once ErrorReporter returns a non-empty value; empty results are not cached,
   * so the next call asks again.
   */
  private String cachedBaseUrl = "";

  private DnsApiClient() {}

  /**
   * Every call returns a fresh instance, so the cached base URL lasts only as long as the instance
   * the caller holds.
   */
  public static synchronized DnsApiClient getInstance()
  {
    return new DnsApiClient();
  }

  private String getBaseUrl()
  {
    if (!TextUtils.isEmpty(this.cachedBaseUrl)) {
      return this.cachedBaseUrl;
    }
    String url = ErrorReporter.getServerUrl();
    if (!TextUtils.isEmpty(url)) {
      this.cachedBaseUrl = url;
    }
    return this.cachedBaseUrl;
  }

  private String buildSignedUrl(Context context, String path, String skey)
  {
      String appKey = ErrorReporter.getAppKey();
      String secretKey = ErrorReporter.getSecretKey();
      // Seconds since the epoch; the same value is signed and sent, so the two match.
      long timestamp = System.currentTimeMillis() / 1000L;
      String sign;
      try {
        sign = ErrorReporter.sign(appKey, secretKey, timestamp);
      } catch (Throwable e){
          AppLogger.logThrowable(e);
          // A failed signature still yields a URL, with an empty sign parameter.
          sign = "";
      }
      return getBaseUrl() + path + "?appkey=" + appKey + "&timestamp=" + timestamp + "&sign=" + sign + "&skey=" + encryptSkey(context, skey);
  }

  public Map<String, String> fetchDomainList(Context context, String skey)
  {
    String url = buildSignedUrl(context, "dns/v1/domains", skey);
    AppLogger.log("domain list url start");
    Pair<Integer, Map<String, String>> options = DnsManager.getInstance(context).resolveUrl(url);
    AppLogger.log("domain list url res:" + options.first);
    // Only a positive first element counts as success; zero or negative yields null, which callers
    // treat as no headers.
    if (options.first > 0) {
      return options.second;
    }
    return null;
  }
  public Map<String, String> fetchHijackCheck(Context context, String skey)
  {
    String url = buildSignedUrl(context, "dns/v1/check", skey);
    AppLogger.log("hijack check url start");
    Pair<Integer, Map<String, String>> options = DnsManager.getInstance(context).resolveUrl(url);
    AppLogger.log("hijack check url res:" + options.first);
    if (options.first > 0) {
      return options.second;
    }
    return null;
  }

  private String encryptSkey(Context context,String skey){
      String rsaKey = Base64Encoder.encodeKey(DeviceIdProvider.getDeviceKey(context));
   // The Base64 output can contain '+', '/', '=' and newlines, so it is URL encoded before going
   // into the query.
   return  URLEncoder.encode(Base64.encodeToString(CryptoBridge.rsaEncrypt(skey.getBytes(),rsaKey.getBytes()),Base64.DEFAULT));
  }


    public Map<String, String> fetchPcfConfig(Context context, String skey) {
        // Unlike buildSignedUrl, this appends skey verbatim, so the caller must pass it already
        // encrypted and encoded, as syncConfig does.
        String url = buildPathUrl("p/1/pcf",skey);
        Pair<Integer, Map<String, String>> options = DnsManager.getInstance(context).resolveUrl(url);
        AppLogger.log("hijack check url res:" + options.first);
         if (options.first > 0) {
            return options.second;
        }
        return null;
    }


    private String buildPathUrl(String path,String skey) {

        String url = "";
        try {
            String appKey = ErrorReporter.getAppKey();
            String secretKey = ErrorReporter.getSecretKey();
            long timestamp = System.currentTimeMillis() / 1000L;
            String sign = "";
            try {
                sign = ErrorReporter.sign(appKey, secretKey, timestamp);
            } catch (Throwable e) {
               ErrorReporter.report(e);
            }

            StringBuffer sb = new StringBuffer();
            // For path "p/1/pcf" this gives base +
            // "p/1/pcf/190/<appKey>/<timestamp>/<sign>?skey=<skey>"; any failure returns ""
            // instead.
            sb.append(getBaseUrl()).append(path).append("/190")
                    .append("/" + appKey)
                    .append("/" + timestamp)
                    .append("/" + sign)
                    .append("?skey=" + skey);
            url = sb.toString();

        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
        return url;
    }
}

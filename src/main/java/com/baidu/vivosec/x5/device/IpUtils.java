/*
 * Static helpers for IP handling: system lookup of a host's addresses, conversion of a packed int
 * to dotted form, and discovery of the device's DNS servers from several sources in turn.
 */
package com.baidu.vivosec.x5.device;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.sec.device.DnsResolver;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class IpUtils {
    /**
     * Returns null when the lookup throws or yields nothing. Empty address strings are skipped, so
     * the list can be shorter than the lookup result.
     */
    public static List<String> getIpsByLocalDns(String host) {
        List<String> ips = null;
        try {
            InetAddress[] allIp = InetAddress.getAllByName(host);
            if (allIp == null || allIp.length <= 0) {
                return ips;
            }
            ips = new ArrayList<String>(allIp.length);
            for (int i = 0; i < allIp.length; i++) {
                String ip = allIp[i].getHostAddress();
                if (!TextUtils.isEmpty(ip)) {
                    ips.add(ip);
                    AppLogger.log("getIpsByLocalDns address = " + ip);
                }
            }
            return ips;
        }
        catch (Throwable t) {
            AppLogger.logThrowable(t);
            return ips;
        }
    }

    public static String intToIp(int ipInt) {
        if (ipInt == 0) {
            return "";
        }
        return new StringBuilder().append(ipInt & 0xFF).append(".").append(ipInt >> 8 & 0xFF).append(".")
                .append(ipInt >> 16 & 0xFF).append(".").append(ipInt >> 24 & 0xFF).toString();
    }

    /**
     * Tries four sources in order and stops at the first non-empty list. The result can still be
     * null or empty when all four fail.
     */
    public static List<String> getIpList(Context ctx) {
        List<String> ipList = DnsResolver.getDnsFromNetworks(ctx);
        if (ipList == null || ipList.size() <= 0) {
            ipList = DnsResolver.getDnsFromSystemProps();
            if (ipList == null || ipList.size() <= 0) {
                ipList = DnsResolver.getDnsFromGetprop();
                if (ipList == null || ipList.size() <= 0) {
                    ipList = DnsResolver.getDnsFromDhcp(ctx);
                }
            }
        }
        return ipList;
    }
}

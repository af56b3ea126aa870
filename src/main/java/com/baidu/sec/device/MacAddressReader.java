package com.baidu.sec.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.text.TextUtils;

import com.baidu.sec.api.ServiceLocator;
import com.baidu.sec.api.WifiProvider;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class MacAddressReader {
    public static String getMacAddress(Context context) {
        String result = "";
        try {
            WifiProvider wifiProvider = (WifiProvider) ServiceLocator.getSystemService(context, Context.WIFI_SERVICE);
            WifiInfo wi = wifiProvider.getWifiInfo();
            if (wi != null) {
                result = wi.getMacAddress();
                if (TextUtils.isEmpty(result) || result.equals("02:00:00:00:00:00")) {
                    result = getMacFallback();
                }
            } else {
                result = getMacFallback();
            }
        } catch (Throwable t) {
            NetworkState.logError(t);
        }
        return result;
    }

    private static String getMacFallback() {
        String fallbackMac = null;
        try {
            fallbackMac = readWlanMac();
        } catch (Throwable t) {
            NetworkState.logError(t);
        }
        try {
            if (TextUtils.isEmpty(fallbackMac)) {
                // A failure here must not stop the interface lookup below
                try {
                    fallbackMac = readEthMac().toUpperCase().substring(0, 17);
                } catch (Throwable t) {
                    NetworkState.logError(t);
                }
            }
            if (TextUtils.isEmpty(fallbackMac)) fallbackMac = getMacFromInterface();
        } catch (Throwable t) {
            NetworkState.logError(t);
        }
        return fallbackMac;
    }

    private static String readWlanMac() {
        String info = "";
        InputStreamReader ir = null;
        String line = "";
        Process process = null;
        LineNumberReader input = null;
        try {
            String command = "cat /sys/class/net/wlan0/address";
            process = ServiceLocator.getDeviceInfoProvider(ServiceLocator.getAppContext()).execCommand(command, null, null);
            if (process == null) return "";
            ir = new InputStreamReader(process.getInputStream());
            input = new LineNumberReader(ir);
            while (null != line) {
                line = input.readLine();
                if (null != line) {
                    info = line.trim();
                    break;
                }
            }
        } catch (Throwable t) {
            NetworkState.logError(t);
        } finally {
            if (ir != null) {
                try {
                    ir.close();
                } catch (Throwable t) {
                    NetworkState.logError(t);
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    NetworkState.logError(e);
                }
            }
            if (process != null) {
                process.destroy(); // closes its streams too
            }
        }
        return info;
    }

    private static String readEthMac() {
        String macSerial = "";
        FileReader fr = null;
        try {
            File file = ServiceLocator.getDeviceInfoProvider(ServiceLocator.getAppContext()).openFile("/sys/class/net/eth0/address");
            if (file == null) return "";
            fr = new FileReader(file);
            macSerial = readText(fr);
            if (!TextUtils.isEmpty(macSerial)) {
                macSerial = macSerial.replaceAll("\n", "");
            }
        } catch (Throwable t) {
            NetworkState.logError(t);
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (Throwable t) {
                    NetworkState.logError(t);
                }
            }
        }
        return macSerial;
    }

    private static String getMacFromInterface() {
        String macAddress = null;
        StringBuffer buf = new StringBuffer();
        try {
            InetAddress address = findLocalAddress();
            if (address != null) {
                NetworkInterface ne = NetworkInterface.getByInetAddress(address);
                byte[] macInByte = ne.getHardwareAddress();
                for (int i = 0; i < macInByte.length; i++) {
                    if (i != 0) {
                        buf.append(':');
                    }
                    String s = Integer.toHexString(macInByte[i] & 0xFF);
                    buf.append(s.length() == 1 ? 0 + s : s);
                }
                macAddress = buf.toString();
            }
        } catch (Exception e) {
            NetworkState.logError(e);
        }
        return macAddress;
    }

    private static InetAddress findLocalAddress() {
        InetAddress ip = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            NetworkInterface ni;
            while (interfaces.hasMoreElements()) {// 遍历所有的网络接口
                ni = interfaces.nextElement();
                Enumeration<InetAddress> addresses = ni.getInetAddresses();// 得到每一个网络接口绑定的所有ip
                while (addresses.hasMoreElements()) {
                    ip = addresses.nextElement();
                    if (!ip.isLoopbackAddress() && ip.getHostAddress().indexOf(":") == -1) break;
                    else ip = null;
                }
                if (ip != null) break;
            }
        } catch (Throwable t) {
            NetworkState.logError(t);
        }
        return ip;
    }

    private static String readText(Reader input) {
        try {
            StringBuilder buffer = new StringBuilder();
            char[] buf = new char[4096];
            int readBytes;
            readBytes = input.read(buf);
            while (readBytes >= 0) {
                buffer.append(buf, 0, readBytes);
                readBytes = input.read(buf);
            }
            return buffer.toString();
        } catch (Throwable t) {
            NetworkState.logError(t);
        }
        return null;
    }
}

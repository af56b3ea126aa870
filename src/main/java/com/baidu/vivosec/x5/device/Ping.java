/*
 * Measures round-trip latency to a host by running the system ping, or ping6 for an IPv6 address,
 * with 3 packets and a 6-second limit, then reading the average from the summary line. ping checks
 * the host text before it enters the command, PingRunner runs the command and collects all output,
 * and parseAvgLatency extracts the avg figure; every failure path yields -1.
 */
package com.baidu.vivosec.x5.device;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Ping
 */
public class Ping {
    /**
     * 模拟ping过程
     *
     * @return ping的平均时延，失败返回-1
     */
    public static int ping(Context context, String host) {
        try {
            // Rejecting any other text keeps the host a single argument of the command line.
            if (!isHostArgument(host)) {
                return -1;
            }
            String cmd;
            if (ErrorReporter.isIpv6Address(host)) {
                cmd = "ping6 -c 3 -w 6 " + host;
            } else {
                cmd = "ping -c 3 -w 6 " + host;
            }

            return PingRunner.runPing(context, cmd);

        } catch (Throwable e) {
            AppLogger.logThrowable(e);
        }
        return -1;
    }

    private static boolean isHostArgument(String host) {
        // A leading '-' is refused so the host cannot be read as an option, and only letters,
        // digits and . - : _ % [ ] pass, which covers hostnames, IPv4 and IPv6 with zone or
        // brackets. Empty or null input returns false.
        if (TextUtils.isEmpty(host) || host.charAt(0) == '-') {
            return false;
        }
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            boolean allowed = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '-' || c == ':' || c == '_' || c == '%' || c == '[' || c == ']';
            if (!allowed) {
                return false;
            }
        }
        return true;
    }

    public static class PingRunner {
        public static int runPing(Context context, String cmd) {
            int latency = -1;
            Process process = null;
            InputStream inputStream = null;
            BufferedReader in = null;
            try {
                process = PrivacyProxy.execCommand(context, cmd.trim(), null, null);
                // Output is read only after ping exits; the -w 6 deadline limits how long that
                // takes.
                process.waitFor();
                inputStream = process.getInputStream();
                in = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = in.readLine()) != null) {
                    // Lines are joined without separators, so the output becomes one run of text;
                    // parsing relies only on markers inside it.
                    sb.append(line);
                }
                in.close();
                // Lowercasing lets "bytes from" and the summary marker match whatever case the
                // tool prints.
                String result = sb.toString().toLowerCase().trim();
                if (isPingReply(result)) {
                    latency = parseAvgLatency(result);
                }
            } catch (Throwable e) {
                AppLogger.logThrowable(e);
            } finally {
                DeviceInfo.closeQuietly(in);
                DeviceInfo.closeQuietly(inputStream);
                if (process != null) {
                    process.destroy(); // closes its streams too
                }
            }
            return latency;
        }

        /**
         * 解析ping结果，获取平均时延
         * 例如：rtt min/avg/max/mdev = 3.944/4.635/5.683/0.759 ms
         */
        public static int parseAvgLatency(String content) {
            try {
                if (content.contains("min/avg/max/mdev")) {
                    int beginIndex = content.indexOf("min/avg/max/mdev");
                    // The substring ends at the last space, dropping the unit: "min/avg/max/mdev =
                    // 3.944/4.635/5.683/0.759 ms" becomes everything up to "0.759".
                    int endIndex = content.lastIndexOf(" ");
                    String testResult = content.substring(beginIndex, endIndex);
                    if (!TextUtils.isEmpty(testResult)) {
                        String[] rttValues = testResult.split("=");
                        if (rttValues.length == 2) {
                            String name = rttValues[0].trim();
                            String value = rttValues[1].trim();
                            String[] nameList = name.split("/");
                            // The position of avg in the name list (default 1) selects the value;
                            // in the example index 1 gives 4.635, which intValue truncates to 4.
                            int index = 1;
                            for (int i = 0; i < nameList.length; i++) {
                                if (nameList[i] != null && nameList[i].equals("avg")) {
                                    index = i;
                                    break;
                                }
                            }
                            String[] valueList = value.split("/");
                            if (valueList.length > index) {
                                return Float.valueOf(valueList[index]).intValue();
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                AppLogger.logThrowable(e);
            }
            return -1;
        }

        /**
         * 是否收到ping回复
         */
        private static boolean isPingReply(String content) {
            if (!TextUtils.isEmpty(content)) {
                int pos = content.indexOf("bytes from ");
                // pos > 0 requires some text before the marker, such as the byte count that opens
                // a reply line.
                if (pos > 0) {
                    return true;
                }
            }
            return false;
        }
    }
}

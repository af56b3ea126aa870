/*
 * Measures round-trip time to a host by running the system ping command and reading the average
 * from its summary. ping builds the command, and PingRunner runs it, waits for it, reads standard
 * output and parses the result. The result is in whole milliseconds, or -1 when there is no reply,
 * no summary or an error.
 */
package com.baidu.vivosec.x5.dns2;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class PingUtil {

    public static final class PingRunner {

        /**
         * Waits for the process to end before reading its output. Runtime.exec splits the command
         * on whitespace, so the host must not contain spaces.
         */
        public static int executePing(String command) {
            int latency = -1;
            Process process = null;
            try {
                process = Runtime.getRuntime().exec(command.trim());
                process.waitFor();

                InputStream inputStream = process.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
                // Output lines are joined without separators and lower-cased before matching.
                String output = builder.toString().toLowerCase().trim();

                // A reply counts only if "bytes from " appears somewhere after the first character
                // of the output.
                boolean replied = (!TextUtils.isEmpty(output) && output.indexOf("bytes from ") > 0);
                if (replied) {
                    latency = parseLatency(output);
                }
            } catch (Throwable localThrowable) {
            } finally {
                if (process != null) {
                    process.destroy(); // closes its streams too
                }
            }
            return latency;
        }

        // Reads the average round-trip time from the "min/avg/max/mdev" summary of the ping output.
        private static int parseLatency(String log) {
            try {
                if (log.contains("min/avg/max/mdev")) {
                    // Takes the text from the label up to the last space, dropping the trailing
                    // unit. Example: "min/avg/max/mdev = 10.1/12.5/15.0/2.0 ms" becomes labels
                    // min/avg/max/mdev and values 10.1/12.5/15.0/2.0. The avg index is 1, so 12.5
                    // truncates to 12.
                    String latencyStr = log.substring(log.indexOf("min/avg/max/mdev"), log.lastIndexOf(" "));
                    if (!TextUtils.isEmpty(latencyStr)) {
                        String[] latencyInfos = latencyStr.split("=");
                        if (latencyInfos != null && latencyInfos.length == 2) {
                            String labels = latencyInfos[0].trim();

                            String values = latencyInfos[1].trim();

                            // Index 1 is the default, which is where avg sits in this label.
                            int index = 1;
                            for (int i = 0; i < labels.split("/").length; i++) {
                                if (labels.split("/")[i].equals("avg")) {
                                    index = i;
                                    break;
                                }
                            }
                            return Float.valueOf(values.split("/")[index]).intValue();
                        }
                    }
                }
            } catch (Throwable localThrowable) {
            }
            return -1;
        }
    }

    public static int ping(String domain) {
        int latency = -1;
        try {
            // Sends three probes (-c 3) with an overall deadline of six seconds (-w 6).
            String command = "ping -c 3 -w 6 " + domain;
            latency = PingRunner.executePing(command);
        } catch (Throwable localThrowable) {
        }
        return latency;
    }
}

/*
 * Holds a host list, a config object and a retry count that starts at 1.
 */
package com.baidu.vivosec.x5.device;

import java.util.List;

public class ProbeState {
    private List<String> hosts = null;
    private Placeholder config = null;
    private int retryCount = 1;

}

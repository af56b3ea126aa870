/*
 * Holds a single public string constant for other classes to read.
 */
package com.baidu.vivosec.x5.device;

public class DnsConstants {
    public static final String constant = "2YAYC6HZB5vm8LOrXZMbrB3WY/fFyaLtdIuNBmGAhE7pIAGIMAIWWW8BkCeLtEqw";
}

/*
 * Holds a Wi-Fi connection's IP address, SSID and BSSID as strings for reports.
 */
package com.baidu.vivosec.x5.model;

public class WifiInfoModel {
	public String ipAddress;
	public String ssid;
	public String bssid;
}

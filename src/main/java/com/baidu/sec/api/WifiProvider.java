package com.baidu.sec.api;

import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;

public interface WifiProvider {
   WifiInfo getWifiInfo();

   DhcpInfo getDhcpInfo();
}

/*
 * Declares the connectivity reads the library makes: the active network, all networks, and each
 * network's info and link properties. NetworkInfoCollector implements it.
 */
package com.baidu.sec.api;

import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;

public interface NetworkProvider {
   NetworkInfo getActiveNetworkInfo();

   NetworkInfo[] getAllNetworkInfo();

   Network[] getAllNetworks();

   NetworkInfo getNetworkInfo(Network network);

   LinkProperties getLinkProperties(Network network);
}

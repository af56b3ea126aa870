/*
 * Finds the device's DNS server addresses by trying sources in turn. It first tries the active
 * network's link properties, then the net.dns1 and net.dns2 system properties, then Wi-Fi DHCP
 * info, then all four net.dns properties, then the output of the getprop command. Last, it gathers
 * the servers of every network whose type matches the active one. getDnsServers stops at the first
 * source that gives a non-empty answer. Addresses are checked with NetworkState.isIpAddress, and
 * exceptions go to NetworkState.logError.
 */
package com.baidu.sec.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.baidu.sec.api.NetworkProvider;
import com.baidu.sec.api.ServiceLocator;
import com.baidu.sec.api.WifiProvider;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DnsResolver {
   public DnsResolver() {
   }

   /**
    * DhcpInfo keeps the first octet in the lowest byte. For example, 0x0101A8C0 gives 192.168.1.1.
    * Masking each shift with 255 undoes sign extension for negative ints. Zero gives an empty
    * string, which isIpAddress rejects.
    */
   public static String intToIp(int i) {
      return i == 0?"":(i & 255) + "." + (i >> 8 & 255) + "." + (i >> 16 & 255) + "." + (i >> 24 & 255);
   }

   public static List<String> getDnsServers(Context context) {
      try {
         Pair<String, String> pair = getSystemDnsPair(context);
         List<String> list = null;
         // Only the pair's empty strings trigger the fallback chain. The second address is added
         // only when it differs from the first.
         if(!TextUtils.isEmpty(pair.first) || !TextUtils.isEmpty(pair.second)) {
            list = new ArrayList<>();
            if(!TextUtils.isEmpty(pair.first) && !list.contains(pair.first)) {
               list.add(pair.first);
            }

            if(!TextUtils.isEmpty(pair.second) && !list.contains(pair.second)) {
               list.add(pair.second);
            }
         } else if((list = getDnsFromDhcp(context)) == null || list.size() <= 0) {
            if((list = getDnsFromSystemProps()) == null || list.size() <= 0) {
               if((list = getDnsFromGetprop()) == null || list.size() <= 0) {
                  list = getDnsFromNetworks(context);
               }
            }
         }

         return list;
      } catch (Throwable e) {
         NetworkState.logError(e);
         return null;
      }
   }

   @SuppressLint({"NewApi"})
   private static Pair<String, String> getSystemDnsPair(Context context) {
      ArrayList<String> list = null;
      String dns1 = "";
      String dns2 = "";
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         LinkProperties prop = getActiveLinkProperties(context);
         if(prop != null) {
            Iterator<InetAddress> iterator = prop.getDnsServers().iterator();

            while(iterator.hasNext()) {
               InetAddress inetAddress = iterator.next();
               if(inetAddress instanceof Inet4Address) {
                  if(list == null) {
                     list = new ArrayList<>();
                  }

                  list.add(inetAddress.getHostAddress());
               }
            }
         }
      }

      if(list != null && list.size() > 1) {
         dns1 = list.get(0);
         dns2 = list.get(1);
      } else {
         // An empty string default means an absent property turns into an empty pair slot.
         dns1 = SystemProperty.getSystemProperty("net.dns1", "");
         dns2 = SystemProperty.getSystemProperty("net.dns2", "");
      }

      return new Pair<>(dns1, dns2);
   }

   /**
    * Returns the properties of the first network whose type equals the active network's type. With
    * no active network, getType throws, the throw is logged, and null is returned.
    */
   private static LinkProperties getActiveLinkProperties(Context context) {
      try {
         NetworkProvider provider = (NetworkProvider) ServiceLocator.getSystemService(context, "connectivity");
         NetworkInfo activeInfo = provider.getActiveNetworkInfo();
         Network[] networks = provider.getAllNetworks();
         int count = networks.length;

         for(int i = 0; i < count; ++i) {
            Network net = networks[i];
            NetworkInfo info = provider.getNetworkInfo(net);
            if(activeInfo.getType() == info.getType()) {
               return provider.getLinkProperties(net);
            }
         }
      } catch (Throwable e) {
         NetworkState.logError(e);
      }

      return null;
   }

   /**
    * Unlike getSystemDnsPair, this keeps IPv6 addresses and duplicates, and merges servers across
    * all matching networks. Below API 21, with a null context or with no active network, it
    * returns an empty list.
    */
   public static List<String> getDnsFromNetworks(Context context) {
      ArrayList<String> dnsList = new ArrayList<>();

      try {
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && context != null) {
            NetworkProvider provider = (NetworkProvider) ServiceLocator.getSystemService(context, "connectivity");
            NetworkInfo networkInfo = provider.getActiveNetworkInfo();
            if(networkInfo == null) {
               return dnsList;
            }

            Network[] networks = provider.getAllNetworks();
            int count = networks.length;

            for(int i = 0; i < count; ++i) {
               Network network = networks[i];
               NetworkInfo ni = provider.getNetworkInfo(network);
               if(ni != null && ni.getType() == networkInfo.getType()) {
                  // A network with null link properties throws here; the list keeps what was
                  // gathered before the throw.
                  Iterator<InetAddress> iterator = provider.getLinkProperties(network).getDnsServers().iterator();

                  while(iterator.hasNext()) {
                     InetAddress address = iterator.next();
                     dnsList.add(address.getHostAddress());
                  }
               }
            }
         }
      } catch (Throwable e) {
         NetworkState.logError(e);
      }

      return dnsList;
   }

   public static ArrayList<String> getDnsFromDhcp(Context context) {
      try {
         WifiProvider provider = (WifiProvider) ServiceLocator.getSystemService(context, "wifi");
         DhcpInfo dhcpInfo = provider.getDhcpInfo();
         // Null means no DHCP source, which lets getDnsServers move to the next source.
         if(dhcpInfo == null) {
            return null;
         } else {
            ArrayList<String> servers = new ArrayList<>();
            String ip1 = intToIp(dhcpInfo.dns1);
            if(NetworkState.isIpAddress(ip1)) {
               servers.add(ip1);
            }

            String ip2 = intToIp(dhcpInfo.dns2);
            // ip1 is never null because intToIp returns an empty string for zero, so this
            // comparison cannot throw.
            if(NetworkState.isIpAddress(ip2) && !ip1.equals(ip2)) {
               servers.add(ip2);
            }

            return servers;
         }
      } catch (Throwable e) {
         NetworkState.logError(e);
         return null;
      }
   }

   public static ArrayList<String> getDnsFromSystemProps() {
      try {
         // Properties are read in order and repeats are skipped, so the first occurrence fixes
         // each address's position.
         String[] keys = new String[]{"net.dns1", "net.dns2", "net.dns3", "net.dns4"};
         ArrayList<String> servers = new ArrayList<>();

         for(int i = 0; i < keys.length; ++i) {
            String value = SystemProperty.getSystemProperty(keys[i], null);
            if(value != null && NetworkState.isIpAddress(value) && !servers.contains(value)) {
               servers.add(value);
            }
         }

         return servers;
      } catch (Throwable e) {
         NetworkState.logError(e);
         return null;
      }
   }

   public static ArrayList<String> getDnsFromGetprop() {
      BufferedReader br = null;
      InputStreamReader iReader = null;
      InputStream instream = null;

      ArrayList<String> result;
      try {
         Process p = ServiceLocator.getDeviceInfoProvider(ServiceLocator.getAppContext()).execCommand("getprop", null, null);
         if(p == null) {
            return null;
         }

         instream = p.getInputStream();
         iReader = new InputStreamReader(instream);
         br = new BufferedReader(iReader);
         ArrayList<String> dns = new ArrayList<>();

         String line;
         while((line = br.readLine()) != null) {
            String[] fields = line.split(":", 2);
            // A matching line with no colon has no second field; the resulting throw makes the
            // whole call return null.
            if(fields[0].indexOf("net.dns") > -1) {
               String dnsServer = fields[1].replaceAll("[ \\[\\]]", "");
               if(NetworkState.isIpAddress(dnsServer) && !dns.contains(dnsServer)) {
                  dns.add(dnsServer);
               }
            }
         }

         // The process is destroyed only on this success path; the streams are closed in finally
         // on every path.
         p.destroy();
         return dns;
      } catch (Throwable e) {
         NetworkState.logError(e);
         result = null;
      } finally {
         // The readers are closed from the outermost inward, and each close is guarded on its own
         // so one failure does not skip the rest.
         if(br != null) {
            try {
               br.close();
            } catch (Throwable e) {
               NetworkState.logError(e);
            }
         }

         if(iReader != null) {
            try {
               iReader.close();
            } catch (Throwable e) {
               NetworkState.logError(e);
            }
         }

         if(instream != null) {
            try {
               instream.close();
            } catch (Throwable e) {
               NetworkState.logError(e);
            }
         }

      }

      return result;
   }
}

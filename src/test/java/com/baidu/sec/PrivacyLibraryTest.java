/*
 * Checks the device-data readers against Robolectric shadows: telephony IDs, Wi-Fi, DHCP and MAC
 * data, DNS servers, AES sealing and stored remote-config values. Each test begins with
 * SecTestSupport.start(), so reader singletons cached by an earlier test do not carry over. Each
 * test then opens one gate at a time, granting a permission or setting the foreground state, and
 * asserts the output before and after. While a gate is closed, the readers return null, an empty
 * array or an empty string rather than throwing.
 */
package com.baidu.sec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.baidu.sec.api.ServiceLocator;
import com.baidu.sec.api.WifiProvider;
import com.baidu.sec.core.config.FeatureSwitch;
import com.baidu.sec.device.AesCrypto;
import com.baidu.sec.device.DnsResolver;
import com.baidu.sec.device.MacAddressReader;
import com.baidu.sec.device.RemoteConfig;
import com.baidu.sec.impl.TelephonyInfo;
import com.baidu.sec.mobileid.MobileId;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class PrivacyLibraryTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = SecTestSupport.start();
    }

    /**
     * Sets the same IMEI through the single-slot, per-slot and device-id setters, so the readers
     * agree whichever TelephonyManager call they use. Slot 1 holds a second IMEI and slot 0 a
     * MEID.
     */
    private void setUpPhone() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setImei("860000000000011");
        shadowOf(tm).setImei(0, "860000000000011");
        shadowOf(tm).setImei(1, "860000000000029");
        shadowOf(tm).setMeid(0, "A0000000000001");
        shadowOf(tm).setDeviceId("860000000000011");
        shadowOf(tm).setSubscriberId("460001234567890");
    }

    @Test
    public void telephonyIdsNeedReadPhoneState() {
        setUpPhone();
        // The same instance is asked before and after the grant, so the permission is checked on
        // every call, not once when the instance is built.
        TelephonyInfo info = TelephonyInfo.getInstance(app);
        assertNull(info.getIMEI());
        assertNull(info.getSubscriberId());
        assertEquals(0, MobileId.getDeviceId(app).length);
        assertNull(info.getDeviceIdString());
        assertEquals("", info.getDefaultDeviceId());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("860000000000011", info.getIMEI());
        assertEquals("860000000000011", info.getDeviceId());
        assertEquals("460001234567890", info.getSubscriberId());
        // The asserts fix entries 0 and 1 to the two slot IMEIs and entry 4 to the slot-0 MEID;
        // the other entries are not checked.
        String[] ids = MobileId.getDeviceId(app);
        assertEquals(6, ids.length);
        assertEquals("860000000000011", ids[0]);
        assertEquals("860000000000029", ids[1]);
        assertEquals("A0000000000001", ids[4]);
        assertEquals(String.join("_", ids), info.getDeviceIdString());
        assertEquals("860000000000011", info.getDefaultDeviceId());
        assertEquals("860000000000029", info.getImei(1));
        // the plug-in's own reads: the IMEI is the device id, the IMSI the subscriber id
        assertEquals("860000000000011", com.baidu.vivosec.x5.device.DeviceInfo.getImei(app));
        assertEquals("460001234567890", com.baidu.vivosec.x5.device.DeviceInfo.getImsi(app));
    }

    @Test
    public void wifiInfoDhcpAndMacNeedForegroundAndPermission() throws Exception {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("AA:BB:CC:DD:EE:01");
        shadowOf(wm).setConnectionInfo(wifi);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.dns1 = 0x0101a8c0; // 192.168.1.1
        shadowOf(wm).setDhcpInfo(dhcp);
        // Data comes back only when foreground and ACCESS_WIFI_STATE are both in place. In the
        // foreground without the permission, and in the background with it, the provider gives
        // null.
        WifiProvider provider = (WifiProvider) ServiceLocator.getSystemService(app, Context.WIFI_SERVICE);

        SecTestSupport.setForeground(app, true);
        assertNull(provider.getWifiInfo());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        assertEquals("AA:BB:CC:DD:EE:01", provider.getWifiInfo().getMacAddress());
        assertEquals(dhcp.dns1, provider.getDhcpInfo().dns1);
        assertEquals("AA:BB:CC:DD:EE:01", MacAddressReader.getMacAddress(app));

        SecTestSupport.setForeground(app, false);
        assertNull(provider.getWifiInfo());
        assertNull(provider.getDhcpInfo());
    }

    @Test
    public void dnsServersFromDhcpThenFromSystemProperties() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        SecTestSupport.setForeground(app, true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.dns1 = 0x0101a8c0; // 192.168.1.1
        // Both DNS fields hold the same address and both system properties are emptied. The
        // one-entry result therefore shows that DHCP alone answered and that the repeat added no
        // second entry.
        dhcp.dns2 = 0x0101a8c0;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        ShadowSystemProperties.override("net.dns1", "");
        ShadowSystemProperties.override("net.dns2", "");
        assertEquals(Arrays.asList("192.168.1.1"), DnsResolver.getDnsServers(app));

        // With no DHCP info the list comes from net.dns1. A host name in net.dns2 is left out, so
        // the system-property list keeps only the net.dns1 address.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(null);
        ShadowSystemProperties.override("net.dns1", "10.0.0.53");
        assertEquals(Arrays.asList("10.0.0.53"), DnsResolver.getDnsServers(app));
        ShadowSystemProperties.override("net.dns2", "www.example.test"); // a host name, not an address
        assertEquals(Arrays.asList("10.0.0.53"), DnsResolver.getDnsFromSystemProps());
    }

    @Test
    public void aesRoundTripAndDamagedInput() {
        byte[] plain = "{\"zid\":\"abc\"}".getBytes();
        String sealed = AesCrypto.encryptToBase64(plain);
        assertNotNull(sealed);
        assertEquals(new String(plain), AesCrypto.decryptFromBase64(sealed));
        // Empty input gives null rather than a sealed empty message. Decryption gives null both
        // for text that is not Base64 and for well-formed Base64 that does not decrypt to a
        // message.
        assertNull(AesCrypto.encryptToBase64(new byte[0]));
        assertNull(AesCrypto.decryptFromBase64("not*base64"));
        assertNull(AesCrypto.decryptFromBase64("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="));
    }

    @Test
    public void remoteConfigServesStoredValueForADay() throws Exception {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setPhoneCount(2);
        SecTestSupport.setForeground(app, true);
        // The first foreground read of item 33 follows the shadowed phone count and is stored.
        // Changing the count to 1 then leaves the stored 2 in place.
        assertEquals(2, RemoteConfig.getIntValue(app, 33, 0));

        shadowOf(tm).setPhoneCount(1);
        assertEquals(2, RemoteConfig.getIntValue(app, 33, 0));
        // Backdating the "33la_in" time by 86400001 ms makes the value due for refresh: that is
        // one day (24 × 3600 × 1000 = 86400000 ms) plus 1 ms. The next read then picks up the
        // phone count of 1.
        app.getSharedPreferences(ServiceLocator.getPrefsName(), 0).edit()
                .putLong("33la_in", System.currentTimeMillis() - 86400001L).commit();
        assertTrue(RemoteConfig.isRefreshDue("33"));
        assertEquals(1, RemoteConfig.getIntValue(app, 33, 0));

        SecTestSupport.setForeground(app, false);
        // In the background, item 24, never read in this test, gives -1000, while item 33 still
        // gives its stored 1.
        assertEquals(-1000, RemoteConfig.getIntValue(app, 24, 0));
        assertEquals(1, RemoteConfig.getIntValue(app, 33, 0));

        // With the switch for 33 off, the read gives 0, the same as the third argument here;
        // switching it on again restores the stored 1.
        FeatureSwitch.setEnabled(33, false);
        assertEquals(0, RemoteConfig.getIntValue(app, 33, 0));
        FeatureSwitch.setEnabled(33, true);
        assertEquals(1, RemoteConfig.getIntValue(app, 33, 0));
    }
}

/*
 * Drives the engine's init, daily work and DNS status check against servers on this machine.
 * Results are read from DnsPrefs and from what the cloud server printed. setUp starts the servers
 * before start() and the singleton resets, and loads the host before EngineImpl.getInstance. Much
 * of the stored state is written by background threads, so tests poll it in 100 ms steps for up to
 * 10 s. awaitThreads keeps one test's work from running into the next test's reset.
 */
package com.baidu.vivosec.x5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.baidu.sec.SecTestSupport;
import com.baidu.sec.api.ServiceLocator;
import com.baidu.vivosec.host.StandInHost;
import com.baidu.vivosec.x5.core.DnsCacheDb;
import com.baidu.vivosec.x5.device.DnsManager;
import com.baidu.vivosec.x5.device.DnsPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's lifecycle and the hijack check, with the stand-in host and servers on this machine. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleJobsTest {
    private Application app;
    private EngineImpl engine;
    private StandInHost host;

    @Before
    public void setUp() throws Throwable {
        TestServers.encdns();
        TestServers.cloud(18088, "stubs/zone.hosts");
        app = SecTestSupport.start();
        SecTestSupport.resetSingleton(EngineImpl.class);
        SecTestSupport.resetSingleton(DnsCacheDb.class);
        SecTestSupport.resetSingleton(DnsManager.class);
        TestServers.wifi(app);
        host = new StandInHost(app).load();
        engine = EngineImpl.getInstance(app);
        engine.setSecurityVerifyInfo("k", "s");
    }

    /** The threads this test started end before the next test resets what they read. */
    @After
    public void awaitThreads() throws Exception {
        SecTestSupport.awaitWorkers();
    }

    @Test
    public void initOnWifiStoresTheFastestServersAndTheCloudConfig() throws Throwable {
        assertTrue(engine.init(0, true));
        assertNotNull(ServiceLocator.getAppContext());
        DnsPrefs prefs = new DnsPrefs(app);
        // Up to 100 waits of 100 ms are allowed, because init returns before the background work
        // has stored the test-site addresses and the echo-probe JSON.
        for (int i = 0; i < 100 && (prefs.getTestSiteAddresses() == null || prefs.getEchoProbeJson() == null
                || prefs.getEchoProbeJson().isEmpty()); i++) {
            Thread.sleep(100);
        }
        assertTrue(prefs.getTestSiteAddresses().contains("127.0.0.1:" + TestServers.ENCDNS_PORT));
        // The stored echo policy sets entry "1" to 1, the switch that
        // dailyWorksRunsWhatTheEchoPolicySwitchesOn turns off and on.
        assertEquals(1, new org.json.JSONObject(prefs.getEchoProbeJson()).getInt("1"));
    }

    @Test
    public void dnsStatusFlagsAHijackedDomainAndNeedsTheNetwork() throws Throwable {
        // cloudReports runs the call and returns what the cloud server printed meanwhile; here
        // both report ids must appear, and the second must name the hijacked domain.
        String seen = TestServers.cloudReports(() -> assertEquals(1, engine.getDnsIPStatus()), "1040101", "1040102");
        assertTrue(seen.contains("cloud: report {\"id\":\"1040101\""));
        assertTrue(seen.contains("\"id\":\"1040102\"") && seen.contains("hijacked.example.test\",\"2\":1"));
        assertEquals(1, new DnsPrefs(app).getDnsServerRank());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, the same check gives -2 instead of a hijack verdict.
        assertEquals(-2, engine.getDnsIPStatus());
    }

    @Test
    public void dnsStatusIsCleanWhenLocalAnswersMatchTheCloudZone() throws Throwable {
        // A second cloud server is started here, on 18089 and from the test resources hosts file.
        // With it, both the status and the stored rank come out 0, unlike in the hijack case.
        TestServers.cloud(18089, "src/test/resources/hosts");
        assertEquals(0, engine.getDnsIPStatus());
        assertEquals(0, new DnsPrefs(app).getDnsServerRank());
    }

    @Test
    public void hostServiceRunsTheDailyWork() throws Throwable {
        android.content.Intent intent = new android.content.Intent();
        // The intent names its target only through these two extras. The daily report and the
        // stored test sites that follow show the host dispatched to that method.
        intent.putExtra("target_class", "com.baidu.vivosec.x5.service.ServiceWork");
        intent.putExtra("target_method", "handleDailyWork");
        String seen = TestServers.cloudReports(() -> host.onServiceIntent(intent), "daily");
        assertTrue(seen.contains("cloud: report {\"id\":\"daily\""));
        DnsPrefs prefs = new DnsPrefs(app);
        for (int i = 0; i < 100 && prefs.getTestSiteAddresses() == null; i++) {
            Thread.sleep(100);
        }
        assertTrue(prefs.getTestSiteAddresses().contains("127.0.0.1:" + TestServers.ENCDNS_PORT));
    }

    @Test
    public void dailyWorksRunsWhatTheEchoPolicySwitchesOn() throws Throwable {
        DnsPrefs prefs = new DnsPrefs(app);
        // Entry "3" is 1 in both policies, so only entry "1" decides whether dailyWorks sends the
        // activate report.
        prefs.setEchoProbeJson("{\"1\":0,\"3\":1}");
        assertTrue(!TestServers.cloudReports(() -> engine.dailyWorks()).contains("\"id\":\"activate\""));
        prefs.setEchoProbeJson("{\"1\":1,\"3\":1}");
        assertTrue(TestServers.cloudReports(() -> engine.dailyWorks()).contains("cloud: report {\"id\":\"activate\""));
        for (int i = 0; i < 100 && prefs.getTestSiteAddresses() == null; i++) {
            Thread.sleep(100);
        }
        assertTrue(prefs.getTestSiteAddresses().contains("127.0.0.1:" + TestServers.ENCDNS_PORT));
    }

    @Test
    public void dnsStatusTimesOut() {
        // With a wait of 0 the check cannot finish in time and reports -3.
        assertEquals(-3, engine.getDnsIPStatus(0));
    }

    @Test
    public void networkChangeRunsAPendingProbe() throws Throwable {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Init runs with no network, and Wi-Fi comes up afterwards. With DnsPolicy.pingPending
        // set, the broadcast delivered by idling the looper runs the pending probe. That probe
        // reports 1040102 and stores rank 1 in the background, hence the poll below.
        shadowOf(cm).setActiveNetworkInfo(null);
        engine.init(0, true);
        TestServers.wifi(app);
        com.baidu.vivosec.x5.device.DnsPolicy.pingPending = true;
        String seen = TestServers.cloudReports(() -> {
            app.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }, "1040102");
        assertTrue(seen.contains("cloud: report {\"id\":\"1040102\""));
        DnsPrefs prefs = new DnsPrefs(app);
        for (int i = 0; i < 100 && prefs.getDnsServerRank() != 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, prefs.getDnsServerRank());
    }

    @Test
    public void aSecondStatusWithinTheCacheTimeAnswersFromTheStoredRank() throws Throwable {
        assertEquals(1, engine.getDnsIPStatus());
        // The second call repeats report 1040102 but prints no "cloud: check" line. Within the
        // cache time, the status is taken from the rank the first call stored, without asking the
        // cloud again.
        SecTestSupport.awaitWorkers(); // the check's records are stored
        String seen = TestServers.cloudReports(() -> assertEquals(1, engine.getDnsIPStatus()), "1040102");
        assertTrue(seen.contains("cloud: report {\"id\":\"1040102\""));
        assertTrue(!seen.contains("cloud: check"));
    }
}

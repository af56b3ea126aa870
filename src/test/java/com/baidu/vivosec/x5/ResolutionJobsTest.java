/*
 * Exercises the engine's lookups against the encdns server on this machine and the system
 * resolver. It covers server answers, memory and disk caching, fallback-list upkeep, URL
 * rewriting, failover and cloud reports. Codes asserted: 1 where the server or disk cache answers,
 * 2 where the system lookup answers, 3 for an address literal, -1 for an invalid name. Tests that
 * point encdns.servers elsewhere call useServerList afterwards, so the next lookup uses the new
 * list.
 */
package com.baidu.vivosec.x5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Pair;

import com.baidu.sec.SecTestSupport;
import com.baidu.vivosec.host.StandInHost;
import com.baidu.vivosec.x5.core.DnsCacheDb;
import com.baidu.vivosec.x5.device.DnsManager;
import com.baidu.vivosec.x5.device.DnsPrefs;

import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The resolution jobs of x5.EngineImpl, with the stand-in host and the encdns server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ResolutionJobsTest {

    private Application app;
    private EngineImpl engine;

    @Before
    public void setUp() throws Throwable {
        TestServers.encdns();
        app = SecTestSupport.start();
        SecTestSupport.resetSingleton(EngineImpl.class);
        SecTestSupport.resetSingleton(DnsCacheDb.class);
        SecTestSupport.resetSingleton(DnsManager.class);
        TestServers.wifi(app);
        new StandInHost(app).load();
        engine = EngineImpl.getInstance(app);
    }

    /** The threads this test started end before the next test resets what they read. */
    @After
    public void awaitThreads() throws Exception {
        SecTestSupport.awaitWorkers();
    }

    // A new resolver on the current encdns.servers, with no server remembered as the last good one
    private static void useServerList() throws Exception {
        java.lang.reflect.Field last = com.baidu.vivosec.x5.dnsquery.DnsQuerier.class.getDeclaredField("lastGoodServer");
        last.setAccessible(true);
        last.set(null, "");
        SecTestSupport.resetSingleton(DnsManager.class);
    }

    @Test
    public void getIPsByDomainAnswersFromServerThenCachesAndKeepsTheList() throws Throwable {
        Pair<Integer, String[]> r = engine.getIPsByDomain("www.example.test");
        assertEquals(1, (int) r.first);
        assertArrayEquals(new String[]{"10.10.0.1"}, r.second);
        // the memory cache, then after a restart of the caches the disk cache
        assertArrayEquals(new String[]{"10.10.0.1"}, engine.getIPsByDomain("www.example.test").second);
        SecTestSupport.resetSingleton(DnsManager.class);
        assertEquals(1, (int) engine.getIPsByDomain("www.example.test").first);

        // Neither the invalid name nor the address literal joins the fallback list. Only the two
        // resolved names do, in the order they were first looked up.
        assertEquals(-1, (int) engine.getIPsByDomain("not a host!").first);
        Pair<Integer, String[]> ip = engine.getIPsByDomain("10.1.2.3");
        assertEquals(3, (int) ip.first);
        assertArrayEquals(new String[]{"10.1.2.3"}, ip.second);
        engine.getIPsByDomain("api.example.test");
        assertEquals(Arrays.asList("www.example.test", "api.example.test"),
                Arrays.asList(new DnsPrefs(app).getDnsFallbackList()));
    }

    @Test
    public void withTheServerDownTheSystemLookupAnswers() throws Throwable {
        // The property must be set before useServerList, which rebuilds the resolver. Nothing
        // listens on port 1, so the server query fails and the system lookup answers with code 2.
        System.setProperty("encdns.servers", "127.0.0.1:1");
        useServerList();
        Pair<Integer, String[]> r = engine.getIPsByDomain("local.example.test");
        assertEquals(2, (int) r.first);
        assertArrayEquals(new String[]{"10.20.0.9"}, r.second);
    }

    @Test
    public void ttlLookupSuffixesTheQueryType() throws Throwable {
        Pair<Integer, String[]> r = engine.getIPsByDomainTtl("www.example.test");
        // The first lookup's answer carries the suffix ":1", and the repeat, which the cache
        // answers, carries ":0".
        assertArrayEquals(new String[]{"10.10.0.1:1"}, r.second);
        assertArrayEquals(new String[]{"10.10.0.1:0"}, engine.getIPsByDomainTtl("www.example.test").second);
    }

    @Test
    public void urlLookupMapsIpUrlsToTheHostAndRejectsBadUrls() throws Throwable {
        Pair<Integer, Map<String, String>> r = engine.getIPsUrlByDomainUrl("http://www.example.test:8080/a/b?c=1");
        assertTrue(r.first > 0);
        // The rewritten URL keeps scheme, port, path and query and swaps only the host for its
        // address. The map leads from it back to the host name. An unparsable URL gives -5 with an
        // empty map.
        assertEquals("www.example.test", r.second.get("http://10.10.0.1:8080/a/b?c=1"));
        Pair<Integer, Map<String, String>> bad = engine.getIPsUrlByDomainUrl("::not a url");
        assertEquals(-5, (int) bad.first);
        assertTrue(bad.second.isEmpty());
    }

    @Test
    public void setDomainListReplacesTheListAndPrefetches() throws Throwable {
        engine.getIPsByDomain("api.example.test");
        // Only real domain names are kept: the name with a space and the address literal are
        // dropped. The earlier api lookup disappears, so the call replaces the list. A list with
        // no valid name leaves the stored one unchanged.
        engine.setDomainList(Arrays.asList("www.example.test", "bad host", "10.0.0.1"));
        assertEquals(Arrays.asList("www.example.test"), Arrays.asList(new DnsPrefs(app).getDnsFallbackList()));
        engine.setDomainList(Arrays.asList("bad host"));
        assertEquals(Arrays.asList("www.example.test"), Arrays.asList(new DnsPrefs(app).getDnsFallbackList()));
        // The prefetch runs in the background, so the disk record is polled for up to 5 s (50 ×
        // 100 ms).
        for (int i = 0; i < 50 && DnsCacheDb.getInstance(app).queryRecord("www.example.test", 1) == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("10.10.0.1", DnsCacheDb.getInstance(app).queryRecord("www.example.test", 1).ips[0]);
        assertTrue(engine.setDnsTimeOut(7));
        assertEquals(7, new DnsPrefs(app).getDnsTimeout());
    }

    /** dnsmasq answers on 127.0.0.1:53 from stubs/zone.hosts (.ci/run starts it). */
    @Test
    public void udpQueryAnswersFromTheHostsFile() throws Throwable {
        assertEquals(Arrays.asList("10.10.0.1"),
                new com.baidu.vivosec.x5.dns2.DnsResolver(app, "127.0.0.1").resolve("www.example.test"));
        // A name the hosts file lacks gives an empty list, not null or an exception.
        assertTrue(new com.baidu.vivosec.x5.dns2.DnsResolver(app, "127.0.0.1").resolve("unknown.example.test").isEmpty());
        // port 8888, held by another socket, does not stop a query
        try (java.net.DatagramSocket busy = new java.net.DatagramSocket(8888)) {
            assertEquals(Arrays.asList("10.10.0.1"),
                    new com.baidu.vivosec.x5.dns2.DnsResolver(app, "127.0.0.1").resolve("www.example.test"));
        }
    }

    @Test
    public void checkedLookupFollowsTheProxySwitchAndRank() throws Throwable {
        DnsPrefs prefs = new DnsPrefs(app);
        // With the proxy switch on, the checked lookup answers like the TTL lookup, with a
        // suffixed address. With it off and rank 0 stored, it falls back to the system lookup with
        // code 2.
        prefs.setDnsProxyEnabled(true);
        assertArrayEquals(new String[]{"10.10.0.1:1"}, engine.getIPsByDomainCheck("www.example.test").second);
        SecTestSupport.awaitWorkers(); // its status check stores no rank over the one set here
        prefs.setDnsProxyEnabled(false);
        prefs.setDnsServerRank(0);
        Pair<Integer, String[]> r = engine.getIPsByDomainCheck("local.example.test");
        assertEquals(2, (int) r.first);
        assertArrayEquals(new String[]{"10.20.0.9"}, r.second);
    }

    private static com.baidu.vivosec.x5.model.DnsRecord cached(String host, int type, String ip, long expireTime) {
        com.baidu.vivosec.x5.model.DnsRecord r = new com.baidu.vivosec.x5.model.DnsRecord();
        r.host = host;
        r.type = type;
        r.ips = new String[]{ip};
        r.ttl = 60;
        r.expireTime = expireTime;
        return r;
    }

    @Test
    public void diskCacheServesOnlyUnexpiredRecordsOfTheCurrentNetworkType() throws Throwable {
        DnsCacheDb db = DnsCacheDb.getInstance(app);
        // Three cases are covered. An unexpired type-1 record is served from disk instead of the
        // server's address. An expired one is passed over for the server's answer. A record stored
        // only under type 4 is not used on Wi-Fi, so the server answers that name too.
        long later = System.currentTimeMillis() + 60000;
        db.insertRecord(cached("api.example.test", 1, "10.99.0.2", later));
        db.insertRecord(cached("www.example.test", 1, "10.99.0.1", System.currentTimeMillis() - 1));
        db.insertRecord(cached("hijacked.example.test", 4, "10.99.0.3", later));
        assertArrayEquals(new String[]{"10.99.0.2"}, engine.getIPsByDomain("api.example.test").second);
        assertArrayEquals(new String[]{"10.10.0.1"}, engine.getIPsByDomain("www.example.test").second);
        assertArrayEquals(new String[]{"10.10.0.3"}, engine.getIPsByDomain("hijacked.example.test").second);
    }

    @Test
    public void aServerThatFailsIsPassedForTheNext() throws Throwable {
        // Nothing listens on port 1, so the first server fails and the answer, still code 1, comes
        // from the second.
        System.setProperty("encdns.servers", "127.0.0.1:1,127.0.0.1:" + TestServers.ENCDNS_PORT);
        useServerList();
        Pair<Integer, String[]> r = engine.getIPsByDomain("api.example.test");
        assertEquals(1, (int) r.first);
        assertArrayEquals(new String[]{"10.10.0.2"}, r.second);
    }

    /** Another lookup's local answer, while this one waits for a slow server, does not end this wait. */
    @Test
    public void aLookupWaitsForItsOwnAnswer() throws Throwable {
        try (java.net.ServerSocket relay = TestServers.relay(2000)) {
            System.setProperty("encdns.servers", "127.0.0.1:" + relay.getLocalPort());
            useServerList();
            // The other thread waits 300 ms, so its locally answered lookup falls while the main
            // lookup is still waiting on the slow relay. The main lookup must still return the
            // server's answer with code 1. The other thread is joined before the asserts so it
            // cannot outlive the test.
            Thread other = new Thread(() -> {
                try {
                    Thread.sleep(300);
                    engine.getIPsByDomain("local.example.test");
                } catch (InterruptedException ignored) {
                }
            }, "other lookup");
            other.start();
            Pair<Integer, String[]> r = engine.getIPsByDomain("api.example.test");
            other.join();
            assertEquals(1, (int) r.first);
            assertArrayEquals(new String[]{"10.10.0.2"}, r.second);
        }
    }

    @Test
    public void resolutionReportsReachTheCloud() throws Throwable {
        TestServers.cloud(18088, "stubs/zone.hosts");
        // The first lookup is answered by the server and the second, after the switch to a dead
        // server, by the system lookup. Across the two, the cloud must see both reports 1040103
        // and 1040104.
        String seen = TestServers.cloudReports(() -> {
            engine.getIPsByDomain("www.example.test");
            System.setProperty("encdns.servers", "127.0.0.1:1");
            useServerList();
            assertEquals(2, (int) engine.getIPsByDomain("local.example.test").first);
        }, "1040103", "1040104");
        assertTrue(seen.contains("cloud: report {\"id\":\"1040103\""));
        assertTrue(seen.contains("cloud: report {\"id\":\"1040104\""));
    }
}

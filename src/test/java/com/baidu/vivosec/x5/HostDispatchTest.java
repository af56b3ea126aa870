/*
 * Checks that the network-change handling runs from init until unload. While the engine is
 * initialised, a connectivity broadcast clears the cached record; after unload, the same broadcast
 * leaves it in place.
 */
package com.baidu.vivosec.x5;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.baidu.sec.SecTestSupport;
import com.baidu.vivosec.host.StandInHost;
import com.baidu.vivosec.x5.core.DnsCacheDb;
import com.baidu.vivosec.x5.model.DnsRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostDispatchTest {
    /**
     * Stores one type-1 record valid for 60 s, so within the test only the broadcast handling can
     * make it disappear.
     */
    private static void cacheOne(DnsCacheDb db) {
        DnsRecord r = new DnsRecord();
        r.host = "a.example";
        r.ips = new String[]{"10.0.0.1"};
        r.type = 1;
        r.ttl = 60;
        r.expireTime = System.currentTimeMillis() + 60000;
        db.insertRecord(r);
    }

    /** The threads this test started end before the next test resets what they read. */
    @After
    public void awaitThreads() throws Exception {
        SecTestSupport.awaitWorkers();
    }

    @Test
    public void hostRunsNetworkReceiverFromInitUntilUnload() throws Exception {
        Application app = SecTestSupport.start();
        // Reset after start() so that the engine and cache are rebuilt on this test's application.
        SecTestSupport.resetSingleton(EngineImpl.class);
        SecTestSupport.resetSingleton(DnsCacheDb.class);
        StandInHost host = new StandInHost(app).load();
        EngineImpl engine = EngineImpl.getInstance(app);
        DnsCacheDb db = DnsCacheDb.getInstance(app);

        assertTrue(engine.init(0, true));
        // The busy flag set on the engine is seen through the host under MyApplication.pkgName.
        engine.setBusy(true);
        assertTrue(host.isBusy(MyApplication.pkgName));
        cacheOne(db);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast before the query runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(db.queryRecord("a.example", 1));

        engine.unload();
        cacheOne(db);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(db.queryRecord("a.example", 1));
    }
}

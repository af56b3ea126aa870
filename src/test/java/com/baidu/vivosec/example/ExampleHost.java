/*
 * Runs the plug-in end to end on a Robolectric application. main hands the command-line domains to
 * a JUnit run through a system property. The test grants permissions, connects Wi-Fi and loads the
 * host before taking the engine. It then resolves each domain, prints its code and addresses, and
 * unloads.
 */
package com.baidu.vivosec.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import com.baidu.vivosec.host.StandInHost;
import com.baidu.vivosec.x5.EngineImpl;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The README's example: a host that loads the plug-in on a Robolectric device on Wi-Fi and
 * resolves the domains given on the command line. Run by run-example.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    public static void main(String[] args) {
        System.setProperty("example.domains", String.join(",", args));
        // JUnitCore runs the class under its RobolectricTestRunner, which supplies the Android
        // environment a plain main lacks. The exit code is 0 only if the run passed.
        Result result = JUnitCore.runClasses(ExampleHost.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_NETWORK_STATE",
                "android.permission.ACCESS_WIFI_STATE", "android.permission.READ_PHONE_STATE");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        new StandInHost(app).load();
        EngineImpl engine = EngineImpl.getInstance(app);
        // The key and secret come from system properties and default to empty text when these are
        // not set.
        engine.setSecurityVerifyInfo(System.getProperty("example.appkey", ""), System.getProperty("example.secret", ""));
        engine.setPkgNameVersion(app.getPackageName(), "1.0.0");
        engine.init(0, true);
        // With no arguments the property is empty, and split yields one empty element, which the
        // check below skips.
        for (String domain : System.getProperty("example.domains", "").split(",")) {
            if (domain.isEmpty()) {
                continue;
            }
            Pair<Integer, String[]> r = engine.getIPsByDomain(domain);
            System.out.println(domain + " -> code " + r.first + " " + Arrays.toString(r.second));
        }
        System.out.println("DNS status: " + engine.getDnsIPStatus());
        engine.unload();
    }
}

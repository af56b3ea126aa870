package com.baidu.vivosec.x5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.vivosec.servers.CloudServer;
import com.baidu.vivosec.servers.EncdnsServer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowNetworkInfo;

/** Starts the stand-in servers once per test JVM, and puts the test device on Wi-Fi. */
final class TestServers {
    static final int ENCDNS_PORT = 15353;
    private static boolean encdnsUp;
    private static final Map<Integer, String> cloudKeys = new HashMap<>();

    static synchronized void encdns() throws Exception {
        if (!encdnsUp) {
            Thread t = new Thread(() -> {
                try {
                    EncdnsServer.main(new String[]{String.valueOf(ENCDNS_PORT), "stubs/zone.hosts"});
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            t.setDaemon(true);
            t.start();
            Thread.sleep(300);
            encdnsUp = true;
        }
        System.setProperty("encdns.servers", "127.0.0.1:" + ENCDNS_PORT);
    }

    /** A cloud stand-in (appkey "k", secret "s") on the port, answering from the zone; sets encdns.url and encdns.key. */
    static synchronized void cloud(int port, String zone) throws Exception {
        if (!cloudKeys.containsKey(port)) {
            File key = File.createTempFile("cloud", ".key");
            CloudServer.main(new String[]{String.valueOf(port), zone, "k", "s", key.getPath()});
            cloudKeys.put(port, new String(Files.readAllBytes(key.toPath()), "utf-8"));
        }
        System.setProperty("encdns.url", "http://cloud.example.test:" + port + "/");
        System.setProperty("encdns.key", cloudKeys.get(port));
    }

    /** A relay to the encdns stand-in that holds each reply back for the delay. Closing the socket stops it. */
    static java.net.ServerSocket relay(final long delayMs) throws Exception {
        final java.net.ServerSocket listener = new java.net.ServerSocket(0);
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    final java.net.Socket client = listener.accept();
                    final java.net.Socket server = new java.net.Socket("127.0.0.1", ENCDNS_PORT);
                    Thread up = new Thread(() -> {
                        try {
                            client.getInputStream().transferTo(server.getOutputStream());
                        } catch (Exception ignored) {
                        }
                    }, "relay");
                    up.setDaemon(true);
                    up.start();
                    Thread down = new Thread(() -> {
                        try (java.net.Socket c = client; java.net.Socket s = server) {
                            Thread.sleep(delayMs);
                            s.getInputStream().transferTo(c.getOutputStream());
                        } catch (Exception ignored) {
                        }
                    }, "relay");
                    down.setDaemon(true);
                    down.start();
                }
            } catch (Exception closed) {
            }
        }, "relay");
        accept.setDaemon(true);
        accept.start();
        return listener;
    }

    static void wifi(Application app) {
        shadowOf(app).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 13, true, NetworkInfo.State.DISCONNECTED));
    }

    interface Job {
        void run() throws Throwable;
    }

    /** Runs the job and gives what the cloud stand-in printed of the reports it received, waiting up to 10 s for each id. */
    static String cloudReports(Job job, String... ids) throws Throwable {
        final java.io.ByteArrayOutputStream seen = new java.io.ByteArrayOutputStream();
        final java.io.PrintStream out = System.out;
        System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
            @Override
            public synchronized void write(int b) {
                out.write(b);
                seen.write(b);
            }
        }, true));
        try {
            job.run();
            for (String id : ids) {
                for (int i = 0; i < 100 && !seen.toString().contains("cloud: report {\"id\":\"" + id + "\""); i++) {
                    Thread.sleep(100);
                }
            }
        } finally {
            System.setOut(out);
        }
        return seen.toString();
    }
}

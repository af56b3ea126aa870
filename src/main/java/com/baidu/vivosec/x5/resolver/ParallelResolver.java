/*
 * Times a TCP connect to each "host:port" server on a small thread pool and caches the ordered
 * result. measure runs once per instance and is synchronized, so concurrent callers wait for the
 * same list, which both resolve methods read. A server with no port, or one that fails to connect
 * within the timeout, is dropped.
 */
package com.baidu.vivosec.x5.resolver;

import android.content.Context;

import com.baidu.vivosec.x5.device.ErrorReporter;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Tests "host:port" servers in parallel: a TCP connect each, timed. Reachable servers come out
 * fastest first; unreachable ones are left out.
 */
public class ParallelResolver {
    /**
     * Timeout for each connect, in milliseconds; a slower server counts as unreachable.
     */
    private static final int CONNECT_TIMEOUT = 2000;

    private final List<String> servers;
    private List<String> reachable;

    /**
     * Keeps only the server list; the context is not stored.
     */
    public ParallelResolver(Context context, List<String> servers) {
        this.servers = servers;
    }

    /** The reachable servers, fastest first, joined with "_"; "" when none answers. */
    public String resolveJoined() {
        StringBuilder sb = new StringBuilder();
        for (String server : measure()) {
            if (sb.length() > 0) {
                sb.append('_');
            }
            sb.append(server);
        }
        return sb.toString();
    }

    /** The fastest reachable server; "" when none answers. */
    public String resolveFirst() {
        List<String> list = measure();
        return list.isEmpty() ? "" : list.get(0);
    }

    private synchronized List<String> measure() {
        // The result is cached after the first run, so a server that comes up later is only seen
        // by a new instance.
        if (reachable != null) {
            return reachable;
        }
        final List<long[]> times = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        // Uses one thread per server, at most 8 and at least 1, since newFixedThreadPool rejects a
        // size of 0 when the list is empty.
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(servers.size(), 8)));
        try {
            List<Future<Long>> futures = new ArrayList<>();
            for (final String server : servers) {
                futures.add(pool.submit(() -> connectMillis(server)));
            }
            for (int i = 0; i < futures.size(); i++) {
                // Futures are read in submit order, so index i still matches servers.get(i), and
                // each get waits for its connect. An exception here ends the loop but keeps the
                // servers already added.
                long t = futures.get(i).get();
                if (t >= 0) {
                    // Each entry pairs a time with the server's index in names, so after sorting
                    // each time still points to its server. For example, 40 for a and 15 for b
                    // sort to b, a.
                    times.add(new long[]{t, names.size()});
                    names.add(servers.get(i));
                }
            }
        } catch (Throwable e) {
            ErrorReporter.report(e);
        } finally {
            // shutdownNow interrupts any connects still running after an error.
            pool.shutdownNow();
        }
        // Collections.sort is stable, so servers with equal times keep their list order.
        Collections.sort(times, new Comparator<long[]>() {
            @Override
            public int compare(long[] a, long[] b) {
                return Long.compare(a[0], b[0]);
            }
        });
        reachable = new ArrayList<>();
        for (long[] t : times) {
            reachable.add(names.get((int) t[1]));
        }
        return reachable;
    }

    // Milliseconds to connect, -1 when the server can't be reached
    private static long connectMillis(String server) {
        int index = server.lastIndexOf(':');
        // With no colon (-1), or a colon in first place, there is no host, so the server is
        // skipped.
        if (index <= 0) {
            return -1;
        }
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(server.substring(0, index),
                    Integer.parseInt(server.substring(index + 1))), CONNECT_TIMEOUT);
            // Timed with nanoTime, which only moves forward, and divided down to milliseconds.
            return (System.nanoTime() - start) / 1000000L;
        } catch (Throwable e) {
            return -1;
        }
    }
}

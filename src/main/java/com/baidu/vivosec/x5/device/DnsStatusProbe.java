/*
 * Reads a DNS status code from DnsPolicy.checkDnsIps, either directly on the caller's thread or on
 * a worker thread with a timeout. The timed paths give each call its own single-thread executor
 * that runs a DnsStatusTask inside a FutureTask. They return -3 on timeout, on any failure, or
 * when an interrupted worker finishes.
 */
package com.baidu.vivosec.x5.device;

import android.content.Context;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class DnsStatusProbe {
    /**
     * Runs on the calling thread with no timeout and never reads the cache.
     */
    public static int getDefaultDnsStatus(Context context) {
        return DnsPolicy.checkDnsIps(context, false);
    }

    /**
     * With timeoutS 0, get waits 0 ms and normally throws TimeoutException, so the result is -3
     * unless the task has already finished.
     */
    public static int getDnsStatusFrom(Context context, int timeoutS, boolean fromCache) {
        AppLogger.log("getDnsIPsStatus timeout = " + timeoutS + ", from = " + fromCache);
        ExecutorService executorService = null;
        FutureTask<Integer> futureTask = null;
        try {
            executorService = Executors.newSingleThreadExecutor();
            futureTask = new FutureTask<>(new DnsStatusTask(context, fromCache));
            executorService.execute(futureTask);
            // Seconds become milliseconds, so 5 gives 5000; an exception thrown inside checkDnsIps
            // arrives here wrapped in ExecutionException and also ends in -3.
            return futureTask.get(timeoutS * 1000, TimeUnit.MILLISECONDS);
        } catch (Throwable error) {
            AppLogger.logThrowable(error);
            if (futureTask != null) {
                try {
                    if (!futureTask.isCancelled()) {
                        // Passing true interrupts the worker thread, which DnsStatusTask checks
                        // after checkDnsIps returns.
                        futureTask.cancel(true);
                    }
                } catch (Throwable cancelError) {
                    AppLogger.logThrowable(cancelError);
                }
            }
            // -3 signals a failed or timed-out probe
            return -3;
        } finally {
            if (executorService != null) {
                if (!executorService.isShutdown()) {
                    // shutdown stops new tasks without waiting, so a cancelled probe may keep
                    // running in the background until checkDnsIps returns.
                    executorService.shutdown();
                }
            }
        }
    }

    /**
     * Behaves like getDnsStatusFrom with fromCache fixed to false.
     */
    public static int getDnsStatus(Context context, int timeoutS) {
        AppLogger.log("getDnsIPsStatus timeout = " + timeoutS);
        ExecutorService executorService = null;
        FutureTask<Integer> futureTask = null;
        try {
            executorService = Executors.newSingleThreadExecutor();
            futureTask = new FutureTask<>(new DnsStatusTask(context, false));
            executorService.execute(futureTask);
            return futureTask.get(timeoutS * 1000, TimeUnit.MILLISECONDS);
        } catch (Throwable error) {
            AppLogger.logThrowable(error);
            if (futureTask != null) {
                try {
                    if (!futureTask.isCancelled()) {
                        futureTask.cancel(true);
                    }
                } catch (Throwable cancelError) {
                    AppLogger.logThrowable(cancelError);
                }
            }
            // -3 signals a failed or timed-out probe
            return -3;
        } finally {
            if (executorService != null) {
                if (!executorService.isShutdown()) {
                    executorService.shutdown();
                }
            }
        }
    }

    /**
     * The Callable run by the timed paths; it keeps only the application context taken from the
     * given context.
     */
    static class DnsStatusTask implements Callable<Integer> {
        private Context appContext;
        private boolean fromCache = false;

        DnsStatusTask(Context context, boolean fromCache) {
            this.appContext = context.getApplicationContext();
            this.fromCache = fromCache;
        }

        @Override
        public Integer call() throws Exception {
            return probeDnsStatus();
        }

        public Integer probeDnsStatus() {
            int status = DnsPolicy.checkDnsIps(this.appContext, this.fromCache);
            // If the task was cancelled while checkDnsIps ran, the late result is replaced with -3
            // to match the timeout result.
            if (Thread.currentThread().isInterrupted()) {
                return -3;
            }
            return status;
        }

    }
}

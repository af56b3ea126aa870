package com.baidu.vivosec.ac;

import android.content.IntentFilter;

/**
 * Stand-in for the host app's bridge API (the host is not part of this project): what the plug-in
 * calls on the host. The host implements it and hands it in with ErrorReporter.setBridge.
 */
public interface FI {
    /** Registers a receiver for the filter that calls the static method className.methodName(Context, Intent). */
    void r(String pkgName, IntentFilter filter, String className, String methodName);

    void ur(String pkgName, IntentFilter filter, String className, String methodName);

    /** Sets the plug-in's busy flag. */
    void sp(String pkgName, boolean busy);

    byte[] ae(byte[] data, byte[] key);

    byte[] ad(byte[] data, byte[] key);

    byte[] re(byte[] content, byte[] key);

    byte[] rd(byte[] content, byte[] key);
}

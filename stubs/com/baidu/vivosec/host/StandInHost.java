package com.baidu.vivosec.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;

import com.baidu.vivosec.ac.FI;
import com.baidu.vivosec.servers.EncdnsServer;
import com.baidu.vivosec.x5.device.ErrorReporter;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Stand-in for the host app that loads the plug-in (the host is not part of this project). It
 * implements the bridge FI, hands it to the plug-in, runs the plug-in's receivers and the service
 * intents of its alarms by reflection, keeps the busy flag, and does the AES and RSA work.
 */
public class StandInHost implements FI {
    private final Context context;
    private final Map<String, BroadcastReceiver> receivers = new HashMap<>();
    private final Map<String, Boolean> busy = new HashMap<>();

    public StandInHost(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Loads the plug-in: hands it this bridge. */
    public StandInHost load() {
        ErrorReporter.setBridge(this);
        return this;
    }

    @Override
    public synchronized void r(String pkgName, IntentFilter filter, final String className, final String methodName) {
        String key = pkgName + "/" + className + "." + methodName;
        if (receivers.containsKey(key)) {
            return;
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                call(className, methodName, ctx, intent);
            }
        };
        receivers.put(key, receiver);
        context.registerReceiver(receiver, filter);
    }

    @Override
    public synchronized void ur(String pkgName, IntentFilter filter, String className, String methodName) {
        BroadcastReceiver receiver = receivers.remove(pkgName + "/" + className + "." + methodName);
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    /** What the host's service does with an alarm's intent: calls target_class.target_method. */
    public void onServiceIntent(Intent intent) {
        call(intent.getStringExtra("target_class"), intent.getStringExtra("target_method"), context, intent);
    }

    private static void call(String className, String methodName, Context ctx, Intent intent) {
        try {
            Method m = Class.forName(className).getMethod(methodName, Context.class, Intent.class);
            Object target = Modifier.isStatic(m.getModifiers()) ? null : m.getDeclaringClass().newInstance();
            m.invoke(target, ctx, intent);
        } catch (Throwable e) {
            throw new IllegalStateException("host: cannot call " + className + "." + methodName, e);
        }
    }

    @Override
    public synchronized void sp(String pkgName, boolean flag) {
        busy.put(pkgName, flag);
    }

    public synchronized boolean isBusy(String pkgName) {
        return Boolean.TRUE.equals(busy.get(pkgName));
    }

    @Override
    public byte[] ae(byte[] data, byte[] key) {
        return aes(Cipher.ENCRYPT_MODE, data, key);
    }

    @Override
    public byte[] ad(byte[] data, byte[] key) {
        return aes(Cipher.DECRYPT_MODE, data, key);
    }

    // AES/CBC/PKCS5Padding, zero IV, the key cut or zero-padded to 16 bytes; null on failure
    private static byte[] aes(int mode, byte[] data, byte[] key) {
        try {
            return EncdnsServer.aes(mode, data, key);
        } catch (Throwable e) {
            return null;
        }
    }

    @Override
    public byte[] re(byte[] content, byte[] key) {
        return rsa(Cipher.ENCRYPT_MODE, content, key);
    }

    @Override
    public byte[] rd(byte[] content, byte[] key) {
        return rsa(Cipher.DECRYPT_MODE, content, key);
    }

    // RSA/ECB/PKCS1Padding with the public key given as Base64 text of its X.509 form
    private static byte[] rsa(int mode, byte[] content, byte[] key) {
        try {
            PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(new String(key, "utf-8"), Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(mode, pub);
            return cipher.doFinal(content);
        } catch (Throwable e) {
            return null;
        }
    }
}

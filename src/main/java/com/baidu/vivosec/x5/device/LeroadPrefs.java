/*
 * Reads and writes two settings in their own multi-process SharedPreferences file. If opening the
 * file throws in the constructor, the error is only logged and both fields stay null, so later
 * calls throw NullPointerException.
 */
package com.baidu.vivosec.x5.device;

import android.content.Context;
import android.content.SharedPreferences;

public class LeroadPrefs {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public LeroadPrefs(Context appCtx) {
        try {
            this.prefs = appCtx.getSharedPreferences("leroadcfg", Context.MODE_MULTI_PROCESS);
            this.editor = this.prefs.edit();
        } catch (Throwable e) {
            AppLogger.logThrowable(e);
        }
    }

    public String getXyUser() {
        return prefs.getString("xyus", "");
    }

    public void setXyUser(String user) {
        editor.putString("xyus", user);
        editor.commit();
    }

    public boolean isAccelerateEnabled() {
        // No setter writes this key here; false when absent.
        return prefs.getBoolean("s_a_pl", false);
    }
}

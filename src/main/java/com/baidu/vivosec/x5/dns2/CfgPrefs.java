/*
 * Opens a multi-process shared preferences file and keeps it, with its editor, in package-visible
 * fields. Any failure leaves both fields null.
 */
package com.baidu.vivosec.x5.dns2;

import android.content.Context;
import android.content.SharedPreferences;

public final class CfgPrefs {
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    public CfgPrefs(Context context) {
        try {
            prefs =
                       context.getSharedPreferences("leroadcfg", Context.MODE_MULTI_PROCESS);
            editor = prefs.edit();
        }
        catch(Throwable localThrowable) {
        }
    }
}

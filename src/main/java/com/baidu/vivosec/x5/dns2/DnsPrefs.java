/*
 * Wraps the multi-process preferences file shared by the DNS code. It exposes its reader and
 * editor with typed accessors for per-key retry counts, the two freshness limits and a saved DNS
 * list. Values put through the editor are only persisted after commit.
 */
package com.baidu.vivosec.x5.dns2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class DnsPrefs {
    public SharedPreferences.Editor editor;

    public SharedPreferences prefs;

    public DnsPrefs(Context context) throws Throwable {
        this.prefs = context.getSharedPreferences("encdns_p_s_n_vivo", Context.MODE_MULTI_PROCESS);
        this.editor = this.prefs.edit();
    }

    public final void commit() {
        try {
            this.editor.commit();
        }
        catch (Throwable localThrowable)
        {
        }
    }

    /**
     * Retry counts are stored per key under the prefix d_r_c_; an unknown key gives 0.
     */
    public final int getRetryCount(String key)
    {
        return this.prefs.getInt("d_r_c_" + key, 0);
    }

    public final void setRetryCount(String key, int count)
    {
        this.editor.putInt("d_r_c_" + key, count);
        commit();
    }

    /**
     * Both limits are in minutes and default to 1440, one day; getCacheMinutes governs the domain
     * list and getExpireMinutes the cloud result.
     */
    public final long getCacheMinutes()
    {
        return this.prefs.getLong("p_d_t_f", 24L * 60L);
    }

    public final long getExpireMinutes()
    {
        return this.prefs.getLong("c_e_x_p_f", 24L * 60L);
    }

    /**
     * Joins items with underscores, so [a, b] becomes a_b. An empty array stores an empty string,
     * which loadDnsList reads back as null.
     */
    public final void saveDnsList(String[] dnsList)
    {
        try
        {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < dnsList.length; ++i) {
                sb.append(dnsList[i]).append("_");
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(-1 + sb.length());
            }
            this.editor.putString("d_l_f_c", sb.toString());
            this.editor.commit();
        }
        catch (Throwable localThrowable)
        {
        }
    }

    public final String[] loadDnsList()
    {
        try
        {
            String saved = this.prefs.getString("d_l_f_c", "");
            if (!TextUtils.isEmpty(saved)) {
                return saved.split("_");
            }
        } catch (Throwable localThrowable) {
        }
        return null;
    }
}

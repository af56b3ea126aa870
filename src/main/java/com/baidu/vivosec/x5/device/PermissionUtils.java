package com.baidu.vivosec.x5.device;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {
    /**
     * A null array passes. Any single permission reported as denied fails the whole check.
     */
    public static boolean checkPermissions(Context ctx, String[] permissions) {
        try {
            if (permissions != null) {
                for (String perm : permissions) {
                    if (ctx.checkPermission(perm, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_DENIED) {
                        return false;
                    }
                }
            }
        } catch (Throwable t) {
            return true;
        }
        return true;
    }
}

package com.baidu.sec.device;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionChecker {
    public static boolean hasPermissions(Context context, String[] permissions) {
        try {
            if (permissions == null) return true;
            for (String permission : permissions) {
                if (context.checkPermission(permission,
                        android.os.Process.myPid(),
                        android.os.Process.myUid()) == PackageManager.PERMISSION_DENIED) {
                    return false;
                }
            }
            return true;
        } catch (Throwable t) {
            NetworkState.logError(t);
        }
        return false;
    }
}

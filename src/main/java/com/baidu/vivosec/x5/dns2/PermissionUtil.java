/*
 * Checks whether the app's process holds a permission, answering false only when the system
 * reports it as denied. An empty array or any other error yields true.
 */
package com.baidu.vivosec.x5.dns2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public final class PermissionUtil {

    // Only the first permission of the array is checked.
    public static boolean checkPermissions(Context context, String[] permissions) {
        try {
            if (context.checkPermission(permissions[0], Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        } catch (Throwable localThrowable) {
        }

        return true;
    }
}

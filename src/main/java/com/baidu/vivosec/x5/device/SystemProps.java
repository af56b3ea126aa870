/*
 * Reads Android system properties through android.os.SystemProperties.get(String, String), found
 * by reflection once in a static initializer and reused. If the lookup fails the Method stays null
 * and every call returns the caller's default.
 */
package com.baidu.vivosec.x5.device;

import java.lang.reflect.Method;

public class SystemProps {
    private static Method getMethod;

    static {
        try {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            // Passing false loads the class without running its static initializer at lookup time.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties", false, classLoader);
            getMethod = systemProperties.getMethod("get", String.class, String.class);
        } catch (Exception e) {
            e.printStackTrace();
            getMethod = null;
        }
    }

    /**
     * Invokes with a null receiver because get is static; an invoke failure prints its stack trace
     * and falls through to defVal.
     */
    public static String getSystemProperty(String propName, String defVal) {

        if(getMethod != null) {
            try {
                return (String)getMethod.invoke(null, propName, defVal);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return defVal;
    }

}

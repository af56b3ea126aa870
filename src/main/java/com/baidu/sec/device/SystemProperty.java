package com.baidu.sec.device;

import com.baidu.sec.api.ServiceLocator;

import java.lang.reflect.Method;

public class SystemProperty {
    public static String getSystemProperty(String p_Name, String p_DefaultValue) {
        String result = p_DefaultValue;

        try {
            ClassLoader classLoader = SystemProperty.class.getClassLoader();
            String className = "android.os.SystemProperties";
            Class<?> mClass = ServiceLocator.getDeviceInfoProvider(ServiceLocator.getAppContext()).loadClass(classLoader, className);
            if (mClass == null) return p_DefaultValue;
            Method getter = mClass.getMethod("get", String.class);
            result = (String) getter.invoke(mClass, p_Name);
        } catch (Throwable t) {
            NetworkState.logError(t);
        }
        return result;
    }
}

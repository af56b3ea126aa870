package com.baidu.sec.device;

import com.baidu.sec.api.ServiceLocator;

import java.lang.reflect.Method;

public class SystemProperty {
    public static String getSystemProperty(String name, String defaultValue) {
        String result = defaultValue;

        try {
            ClassLoader classLoader = SystemProperty.class.getClassLoader();
            String className = "android.os.SystemProperties";
            Class<?> propertiesClass = ServiceLocator.getDeviceInfoProvider(ServiceLocator.getAppContext()).loadClass(classLoader, className);
            if (propertiesClass == null) return defaultValue;
            Method getter = propertiesClass.getMethod("get", String.class);
            result = (String) getter.invoke(propertiesClass, name);
        } catch (Throwable t) {
            NetworkState.logError(t);
        }
        return result;
    }
}

package com.baidu.sec.device;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.baidu.sec.api.ServiceLocator;
import com.baidu.sec.core.config.FeatureSwitch;
import com.baidu.sec.impl.DeviceInfoImpl;
import com.baidu.sec.impl.SubscriptionImpl;
import com.baidu.sec.impl.TelephonyInfo;

public class RemoteConfig {

    public static boolean isFeatureEnabled(Context context, int featureId) {
        return FeatureSwitch.isEnabled(featureId) && NetworkState.isForeground(context);
    }

    // Reads the live value for a feature id; unknown ids yield null
    private static Object fetchRemoteValue(int featureId, String suffix, Object... args) {
        switch (featureId) {
            case 7:
                return DeviceInfoImpl.getInstance(ServiceLocator.getAppContext()).getProductSerial();
            case 8:
                return DeviceInfoImpl.getInstance(ServiceLocator.getAppContext()).getHardwareId();
            case 22:
                return SubscriptionImpl.getInstance(ServiceLocator.getAppContext()).getDefaultSubscriptionId();
            case 24:
                return SubscriptionImpl.getInstance(ServiceLocator.getAppContext()).getActiveSubscriptionCount();
            case 25:
                return SubscriptionImpl.getInstance(ServiceLocator.getAppContext()).getDefaultSmsSubscriptionId();
            case 26:
                return SubscriptionImpl.getInstance(ServiceLocator.getAppContext()).getDefaultDataSubscriptionId();
            case 27:
                return TelephonyInfo.getInstance(ServiceLocator.getAppContext()).getIMEI();
            case 28:
                return TelephonyInfo.getInstance(ServiceLocator.getAppContext()).getImei((Integer) args[0]);
            case 29:
                return TelephonyInfo.getInstance(ServiceLocator.getAppContext()).getMeid((Integer) args[0]);
            case 30:
                return TelephonyInfo.getInstance(ServiceLocator.getAppContext()).getSubscriberId();
            case 31:
                return TelephonyInfo.getInstance(ServiceLocator.getAppContext()).getSimSerialNumber();
            case 32:
                return TelephonyInfo.getInstance(ServiceLocator.getAppContext()).getDeviceId();
            case 33:
                return TelephonyInfo.getInstance(ServiceLocator.getAppContext()).getSimCount();
            case 34:
                return TelephonyInfo.getInstance(ServiceLocator.getAppContext()).getNetworkOperatorName();
            case 40:
                return DeviceInfoImpl.getInstance(ServiceLocator.getAppContext()).getOaidFromSdk();
            case 41:
                return DeviceInfoImpl.getInstance(ServiceLocator.getAppContext()).getMobileAid();
            case 42:
                return readSystemSetting(suffix);
            case 46:
                return TelephonyInfo.getInstance(ServiceLocator.getAppContext()).getSimOperator();
            case 48:
                return readSecureSetting(suffix);
            case 50:
                return TelephonyInfo.getInstance(ServiceLocator.getAppContext()).getSimState();
            case 52:
                return DeviceInfoImpl.getInstance(ServiceLocator.getAppContext()).getAndroidId();
            case 53:
                return DeviceInfoImpl.getInstance(ServiceLocator.getAppContext()).getBuildSerial();
        }
        return null;
    }

    private static Object readSystemSetting(String suffix) {
        try {
            if (TextUtils.isEmpty(suffix)) {
                return null;
            }
            String[] splits = suffix.split("&&");
            if (splits.length != 2) {
                return null;
            }
            String type = splits[0];
            String values = splits[1];
            if ("1".equals(type)) {
                return DeviceInfoImpl.getInstance(ServiceLocator.getAppContext()).getSystemSettingValue(values);
            }
            if ("2".equals(type)) {
                return DeviceInfoImpl.getInstance(ServiceLocator.getAppContext()).getSystemSettingInt(values);
            }
        } catch (Throwable t) {
            NetworkState.logError(t);
        }
        return null;
    }

    private static Object readSecureSetting(String suffix) {
        try {
            if (TextUtils.isEmpty(suffix)) {
                return null;
            }
            String[] splits = suffix.split("&&");
            if (splits.length != 2) {
                return null;
            }
            String type = splits[0];
            String values = splits[1];
            if ("1".equals(type)) {
                return DeviceInfoImpl.getInstance(ServiceLocator.getAppContext()).getSecureSettingValue(values);
            }
            if ("2".equals(type)) {
                return DeviceInfoImpl.getInstance(ServiceLocator.getAppContext()).getSecureSettingInt(values);
            }
        } catch (Throwable t) {
            NetworkState.logError(t);
        }
        return null;
    }

    // Returns -1000 when the value can be neither read now nor taken from the cache
    public static int getIntValue(Context context, int featureId, String suffix, int defaultValue, Object... args) {
        try {
            boolean isLocalEnabled = FeatureSwitch.isEnabled(featureId);
            if (!isLocalEnabled) return defaultValue;
            String key = featureId + "";
            if (!TextUtils.isEmpty(suffix)) {
                key = key + Base64.encodeToString(suffix.getBytes(), Base64.DEFAULT);
            }
            boolean shouldRefresh = isRefreshDue(key);
            if (!shouldRefresh) {
                if (FeatureSwitch.hasKey(key)) {
                    int localValue = FeatureSwitch.getInt(key, defaultValue);
                    if (localValue != defaultValue) return localValue;
                }
                if (NetworkState.isForeground(context)) {
                    int remoteValue = (int) fetchRemoteValue(featureId, suffix, args);
                    if (remoteValue != defaultValue) {
                        FeatureSwitch.putInt(key, remoteValue);
                    }
                    return remoteValue;
                } else {
                    return -1000;
                }
            } else {
                if (NetworkState.isForeground(context)) {
                    int remoteValue = (int) fetchRemoteValue(featureId, suffix, args);
                    if (remoteValue == defaultValue) {
                        if (FeatureSwitch.hasKey(key)) {
                            return FeatureSwitch.getInt(key, defaultValue);
                        } else {
                            return defaultValue;
                        }
                    } else {
                        FeatureSwitch.putInt(key, remoteValue);
                    }
                    return remoteValue;
                } else {
                    if (FeatureSwitch.hasKey(key)) {
                        int localValue = FeatureSwitch.getInt(key, defaultValue);
                        if (localValue == defaultValue) {
                            return -1000;
                        }
                        return localValue;
                    } else {
                        return -1000;
                    }
                }
            }
        } catch (Throwable t) {
            NetworkState.logError(t);
        }
        return defaultValue;
    }

    public static int getIntValue(Context context, int featureId, int defaultValue, Object... args) {
        return getIntValue(context, featureId, null, defaultValue, args);
    }

    public static String getStringValue(Context context, int featureId, String suffix, Object... args) {
        try {
            boolean isLocalEnabled = FeatureSwitch.isEnabled(featureId);
            if (!isLocalEnabled) return "";
            String key = featureId + "";
            if (!TextUtils.isEmpty(suffix)) {
                key = key + Base64.encodeToString(suffix.getBytes(), Base64.DEFAULT);
            }
            boolean shouldRefresh = isRefreshDue(key);
            if (!shouldRefresh) {
                if (FeatureSwitch.hasKey(key)) {
                    String localValue = FeatureSwitch.getString(key, "");
                    if (!TextUtils.isEmpty(localValue)) {
                        return localValue;
                    }
                }
                if (NetworkState.isForeground(context)) {
                    String remoteValue = (String) fetchRemoteValue(featureId, suffix, args);
                    if (!TextUtils.isEmpty(remoteValue)) {
                        FeatureSwitch.putString(key, remoteValue);
                    }
                    return remoteValue;
                } else {
                    return "-1000";
                }
            } else {
                if (NetworkState.isForeground(context)) {
                    String remoteValue = (String) fetchRemoteValue(featureId, suffix, args);
                    if (TextUtils.isEmpty(remoteValue)) {
                        if (FeatureSwitch.hasKey(key)) {
                            return FeatureSwitch.getString(key, "");
                        } else {
                            return "";
                        }
                    } else {
                        FeatureSwitch.putString(key, remoteValue);
                    }
                    return remoteValue;
                } else {
                    if (FeatureSwitch.hasKey(key)) {
                        String localValue = FeatureSwitch.getString(key, "");
                        if (TextUtils.isEmpty(localValue)) {
                            return "-1000";
                        }
                        return localValue;
                    } else {
                        return "-1000";
                    }
                }
            }
        } catch (Throwable t) {
            NetworkState.logError(t);
        }
        return "";
    }

    public static String getStringValue(Context context, int featureId, Object... args) {
        return getStringValue(context, featureId, null, args);
    }

    // True once a day or more has passed since the time stored for this key
    public static boolean isRefreshDue(String key) {
        long lastTime = FeatureSwitch.getLong(key + "la_in", 0L);
        long segment = System.currentTimeMillis() - lastTime;
        return segment >= 86400000L;
    }
}

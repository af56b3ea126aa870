/*
 * Singleton that supplies device and SIM identifiers and build fields, using the context stored by
 * the first getInstance call. Identifier reads go through TelephonyManager and are gated by
 * PermissionChecker on READ_PHONE_STATE, giving null when it is missing. getSimState,
 * getSimOperator and getNetworkOperatorName are not gated. Model, brand, manufacturer and device
 * flag come from RemoteConfig by numeric key. Exceptions are logged and turned into null, "", 0 or
 * 1 depending on the method.
 */
package com.baidu.sec.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.baidu.sec.api.BuildInfoProvider;
import com.baidu.sec.device.NetworkState;
import com.baidu.sec.device.PermissionChecker;
import com.baidu.sec.device.RemoteConfig;
import com.baidu.sec.mobileid.MobileId;

public class TelephonyInfo implements BuildInfoProvider {
   private static volatile TelephonyInfo instance = null;
   private static Context context;

   private TelephonyInfo(Context context) {
      TelephonyInfo.context = context;
   }

   /**
    * Volatile double-checked creation gives one instance; the context passed first is kept, and
    * later ones are ignored.
    */
   public static TelephonyInfo getInstance(Context context) {
      if (TelephonyInfo.instance == null) {
         synchronized(TelephonyInfo.class) {
            if (TelephonyInfo.instance == null) {
               TelephonyInfo.instance = new TelephonyInfo(context);
            }
         }
      }

      return TelephonyInfo.instance;
   }

   public String[] getDeviceIdList() {
      try {
         String v = RemoteConfig.getStringValue(TelephonyInfo.context, 50);
         if(TextUtils.isEmpty(v)) {
            return null;
         } else {
            // The stored value is an underscore-joined list, so "a_b" gives ["a", "b"]. A null or
            // empty value gives null.
            return v.split("_");
         }
      } catch (Throwable e) {
         NetworkState.logError(e);
         return null;
      }
   }

   public String getDeviceIdString() {
      try {
         String[] ids = MobileId.getDeviceId(TelephonyInfo.context);
         int idLen = ids.length;
         if(idLen == 0) {
            return null;
         } else {
            String idString = null;

            // Joins the ids with underscores, so ["x", "y", "z"] becomes "x_y_z", the form
            // getDeviceIdList splits. A null array throws at length; the throw is caught and the
            // method returns null.
            for(int i = 0; i < idLen; ++i) {
               if(idString == null) {
                  idString = ids[i];
               } else {
                  idString = idString + "_" + ids[i];
               }
            }

            return idString;
         }
      } catch (Throwable e) {
         NetworkState.logError(e);
         return null;
      }
   }

   public String getImei(int slotId) {
      try {
         // Below API 26 this returns null without checking the permission.
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
            return PermissionChecker.hasPermissions(TelephonyInfo.context, new String[]{"android.permission.READ_PHONE_STATE"})?telephonyManager.getImei(slotId):null;
         } else {
            return null;
         }
      } catch (Throwable e) {
         NetworkState.logError(e);
         return null;
      }
   }

   public String getMeid(int slotId) {
      try {
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
            return PermissionChecker.hasPermissions(TelephonyInfo.context, new String[]{"android.permission.READ_PHONE_STATE"})?telephonyManager.getMeid(slotId):null;
         } else {
            return null;
         }
      } catch (Throwable e) {
         NetworkState.logError(e);
         return null;
      }
   }

   public String getIMEI() {
      try {
         TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
         if(!PermissionChecker.hasPermissions(TelephonyInfo.context, new String[]{"android.permission.READ_PHONE_STATE"})) {
            return null;
         }
         // API 26 and above call getImei; older releases fall back to getDeviceId.
         return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O?telephonyManager.getImei():telephonyManager.getDeviceId();
      } catch (Throwable e) {
         NetworkState.logError(e);
         return null;
      }
   }

   public String getDeviceId() {
      try {
         TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
         return PermissionChecker.hasPermissions(TelephonyInfo.context, new String[]{"android.permission.READ_PHONE_STATE"})?telephonyManager.getDeviceId():null;
      } catch (Throwable e) {
         NetworkState.logError(e);
         return null;
      }
   }

   @Override
   @SuppressLint({"MissingPermission"})
   public String getModel() {
      // There is no try/catch here, so any exception from RemoteConfig reaches the caller.
      // getBrand and getManufacturer behave the same way.
      return RemoteConfig.getStringValue(TelephonyInfo.context, 27);
   }

   public String getDefaultDeviceId() {
      try {
         return MobileId.getDefaultDeviceId(TelephonyInfo.context);
      } catch (Throwable e) {
         NetworkState.logError(e);
         // Failure gives an empty string rather than null.
         return "";
      }
   }

   public int getDeviceFlag() {
      // Zero is the default when the config has no value.
      return RemoteConfig.getIntValue(TelephonyInfo.context, 30, 0);
   }

   public int getSimCount() {
      try {
         return MobileId.getSimCount(TelephonyInfo.context);
      } catch (Throwable e) {
         NetworkState.logError(e);
         // A failed count is reported as one SIM.
         return 1;
      }
   }

   @Override
   @SuppressLint({"MissingPermission"})
   public String getBrand() {
      return RemoteConfig.getStringValue(TelephonyInfo.context, 31);
   }

   public String getSubscriberId() {
      try {
         TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
         return PermissionChecker.hasPermissions(TelephonyInfo.context, new String[]{"android.permission.READ_PHONE_STATE"})?telephonyManager.getSubscriberId():null;
      } catch (Throwable e) {
         NetworkState.logError(e);
         return null;
      }
   }

   @Override
   public String getManufacturer() {
      return RemoteConfig.getStringValue(TelephonyInfo.context, 32);
   }

   public String getSimSerialNumber() {
      try {
         TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
         return PermissionChecker.hasPermissions(TelephonyInfo.context, new String[]{"android.permission.READ_PHONE_STATE"})?telephonyManager.getSimSerialNumber():null;
      } catch (Throwable e) {
         NetworkState.logError(e);
         return null;
      }
   }

   public int getSimState() {
      try {
         TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
         // Zero is returned when reading the state throws.
         return telephonyManager.getSimState();
      } catch (Throwable e) {
         NetworkState.logError(e);
         return 0;
      }
   }

   public String getSimOperator() {
      try {
         TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
         // An empty string is returned on failure.
         return telephonyManager.getSimOperator();
      } catch (Throwable e) {
         NetworkState.logError(e);
         return "";
      }
   }

   public String getNetworkOperatorName() {
      try {
         TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
         return telephonyManager.getNetworkOperatorName();
      } catch (Throwable e) {
         NetworkState.logError(e);
         return "";
      }
   }
}

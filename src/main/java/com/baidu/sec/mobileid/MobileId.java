/*
 * Reads each slot's phone identifiers through TelephonyManager, behind a READ_PHONE_STATE check.
 * getDeviceId fills a six-entry array using read, which turns every failure or null into "".
 * getDefaultDeviceId then scans that array for the first non-empty entry. Without the permission
 * the array is empty, so the default id is "".
 */
package com.baidu.sec.mobileid;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.baidu.sec.device.PermissionChecker;

/** The phone's identifiers per SIM slot, read with READ_PHONE_STATE only. */
public class MobileId {
   private static TelephonyManager getManager(Context context) {
      if(!PermissionChecker.hasPermissions(context, new String[]{"android.permission.READ_PHONE_STATE"})) {
         return null;
      }
      return (TelephonyManager)context.getSystemService("phone");
   }

   // imei 1, imei 2, device id 1, device id 2, meid 1, meid 2 ("" where a slot has none); empty without permission
   public static String[] getDeviceId(Context context) {
      TelephonyManager tm = getManager(context);
      if(tm == null) {
         return new String[0];
      }
      // Slot s goes to index s for the imei, 2+s for the device id and 4+s for the meid. For
      // example, the second SIM's meid lands at index 5.
      String[] ids = new String[6];
      // Reads only two slots, whatever getPhoneCount reports.
      for(int slot = 0; slot < 2; ++slot) {
         ids[slot] = read(tm, 0, slot);
         ids[2 + slot] = read(tm, 1, slot);
         ids[4 + slot] = read(tm, 2, slot);
      }
      return ids;
   }

   private static String read(TelephonyManager tm, int kind, int slot) {
      try {
         String v;
         if(kind == 1) {
            v = tm.getDeviceId(slot);
         } else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            v = null;
         } else {
            v = kind == 0?tm.getImei(slot):tm.getMeid(slot);
         }
         return v == null?"":v;
      } catch (Throwable e) {
         return "";
      }
   }

   // The first identifier that the phone gives, imei first; "" when none
   public static String getDefaultDeviceId(Context context) {
      String[] ids = getDeviceId(context);
      for(int i = 0; i < ids.length; ++i) {
         if(!TextUtils.isEmpty(ids[i])) {
            return ids[i];
         }
      }
      return "";
   }

   public static int getSimCount(Context context) {
      // Unlike the other reads, this one makes no permission check and no null check on the
      // manager.
      TelephonyManager tm = (TelephonyManager)context.getSystemService("phone");
      return tm.getPhoneCount();
   }
}

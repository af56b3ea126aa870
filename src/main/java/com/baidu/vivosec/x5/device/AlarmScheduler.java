/*
 * Registers or cancels repeating alarms that start a service in the app's own package, with extras
 * that name ServiceWork as the target class, a method name and an inner action. Both methods build
 * the same explicit intent. They differ only in the method name, the repeat period and when the
 * first alarm fires. Cancelling needs the same request code as the original registration, because
 * pending intents are matched on request code plus intent equality, and extras are ignored.
 */
package com.baidu.vivosec.x5.device;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.baidu.vivosec.x5.MyApplication;
import com.baidu.vivosec.x5.service.ServiceWork;

public class AlarmScheduler {
	public static boolean enabled = false;

	/**
	 * Fires at once and then repeats every getDnsCacheExpire() minutes; a value of 30 gives a
	 * period of 30 × 60000 = 1,800,000 ms.
	 */
	public static void scheduleDailyAlarm(Context context, String inner_action, int requestCode, boolean isCancel){
        try {
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The long literal 60000L keeps the multiplication in long arithmetic, so large minute
            // values cannot overflow int.
            long repeat = new DnsPrefs(context).getDnsCacheExpire() * 60000L;
            long timer = System.currentTimeMillis();

			Intent intent = new Intent("com.baidu.action.Vivosec.VIEW");
			intent.setPackage(context.getPackageName());
			intent.addCategory("com.baidu.category.vivosec");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setClassName(context, "com.baidu.vivosec.VivosecService");
			intent.putExtra("from_plugin_package", MyApplication.pkgName);
			intent.putExtra("target_class", ServiceWork.class.getCanonicalName());
			intent.putExtra("target_method", "handleDailyWork");
            intent.putExtra("inner_action", inner_action);
            // FLAG_UPDATE_CURRENT keeps an existing matching pending intent but replaces its
            // extras, so a re-registration with a new inner_action updates what the alarm
            // delivers.
            PendingIntent operation = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (isCancel) {
                alarm.cancel(operation);
            } else {
                // RTC uses wall-clock time and does not wake the device, so a firing due during
                // sleep is delivered when the device next wakes.
                alarm.setRepeating(AlarmManager.RTC, timer, repeat, operation);
            }
        } catch (Throwable e) {
			// AppLogger.logThrowable has an empty body, so a failure here leaves no trace.
			AppLogger.logThrowable(e);
		}
    }
	
	/**
	 * The first firing is one period away: with repeat = 3,600,000 the alarm first fires an hour
	 * after the call and then hourly.
	 */
	public static void scheduleAlarm(Context context, String inner_action, String method, long repeat, int requestCode, boolean isCancel){
        try {
			AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			long timer = System.currentTimeMillis() + repeat;
			
			Intent intent = new Intent("com.baidu.action.Vivosec.VIEW");
			intent.setPackage(context.getPackageName());
			intent.addCategory("com.baidu.category.vivosec");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setClassName(context, "com.baidu.vivosec.VivosecService");
			intent.putExtra("from_plugin_package", MyApplication.pkgName);
			intent.putExtra("target_class", ServiceWork.class.getCanonicalName());
			intent.putExtra("target_method", method);
            intent.putExtra("inner_action", inner_action);
            PendingIntent operation = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (isCancel) {
                alarm.cancel(operation);
            } else {
                alarm.setRepeating(AlarmManager.RTC, timer, repeat, operation);
            }
        } catch (Throwable e) {
			// Failures here go to ErrorReporter, unlike scheduleDailyAlarm, which hands them to
			// the silent logger.
			ErrorReporter.report(e);
		}
    }
}

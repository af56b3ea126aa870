/*
 * Keeps one process-wide Context in a static field, set by the constructor when getInstance first
 * creates the instance. Later getInstance calls return that instance and ignore their argument.
 * getContext returns null until getInstance has run.
 */
package com.baidu.sec.impl;

import android.content.Context;

public class ContextHolder {
   private static volatile ContextHolder instance = null;
   private static Context context;

   private ContextHolder(Context context) {
      ContextHolder.context = context;
   }

   public static ContextHolder getInstance(Context context) {
      if (ContextHolder.instance == null) {
         synchronized(ContextHolder.class) {
            ContextHolder.instance = new ContextHolder(context);
         }
      }

      return ContextHolder.instance;
   }

   public static Context getContext() {
      return ContextHolder.context;
   }
}

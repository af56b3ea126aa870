/*
 * An Application subclass whose only added role is to hold static defaults that other classes
 * read: the package name under which EngineImpl registers its receiver, name and SDK labels, a
 * debug flag and encoded configuration strings. onCreate adds nothing beyond the base class.
 */
package com.baidu.vivosec.engine;

import android.app.Application;

public class MyApplication extends Application {

    /**
     * EngineImpl.setPkgNameVersion overwrites this whenever it is given a non-empty name.
     */
    public static String packageName = "com.baidu.vivosec.encdns";
    
    public static String appName     = "encdns";
    public static String configBlob = "WyIxODIuNjEuNjIuMjQ6ODA4IiwiMTgyLjYxLjYyLjI0OjEwMDgwIiwiMTgyLjYxLjYyLjI0OjgwIiwiMTExLjIwNi40NC42OTo4MDgiLCIxMTEuMjA2LjQ0LjY5OjEwMDgwIiwiMTExLjIwNi40NC42OTo4MCIsIjExNS4yMzkuMjE3LjE2NTo4MDgiLCIxMTUuMjM5LjIxNy4xNjU6MTAwODAiLCIxMTUuMjM5LjIxNy4xNjU6ODAiLCIxMTcuMTg1LjE2LjQwOjgwOCIsIjExNy4xODUuMTYuNDA6MTAwODAiLCIxMTcuMTg1LjE2LjQwOjgwIl0=";
    public static String sdkVersion  	   = "1.0.14";
    public static String primaryBlob  = "2YAYC6HZB5vm8LOrXZMbrB3WY/fFyaLtdIuNBmGAhE7pIAGIMAIWWW8BkCeLtEqw";
    public static boolean isDebug       = false;
    public static String secondaryBlob = "rFK6+yQFg+igRGSgkpSGywF4QMMj4bPRbmdltP/eo8pUIu+SFOH4voeTeNuhh4CN";
    public static String guid = "00000000-0000-0000-0000-000000000000"; //guid

    @Override
    public void onCreate() {
        super.onCreate();
    }
}

/*
 * Offers logging entry points whose output methods have empty bodies, so nothing is printed. log
 * forwards to print only when level is -1, 0 or 1, and logThrowable does nothing.
 */
package com.baidu.vivosec.x5.device;

public class AppLogger {
    static   ThreadLocal<StringBuilder> builders = new ThreadLocal<>();
    public static int    level = -1;
    private static int         counter;

    public static void log(String log){
        switch(level){
            case -1:
            case 0:
            case 1:
                print(1, log);
                break;
            default:
                break;
        }
    }

    // 日志输出已关闭
    private static void  print(int level,String message){
    }

    // 异常日志输出已关闭
    public static void logThrowable(Throwable e) {
    }
}

/*
 * Gathers shared constants and thin static wrappers over android.util.Log. MyService uses the
 * ACTION enum names, via name(), as intent action strings, NOTY.FOREGROUND_SERVICE as its
 * foreground notification ID, and CMD.getStatus as the default command extra.
 */
package ru.obsator.taxiv2clientmain;

import android.util.Log;

public class Tags {
    static final boolean debug = true;
    static final String debugTel = "70000000000";
    public int getMaxConnections(){
        return 10;
    }
    public interface CONST {
        String MYSETTINGS = "mysettings";
        String POWER_MAMAGER = "POWER_MAMAGER";
        /**
         * Holds the fully qualified class name of MainActivity.
         */
        String BROADCAST_ACTION = MainActivity.class.getName();
    }

    public interface REG {
        String kartaNom = "kartaNom";
        String smsKod = "smsKod";
        String tel = "tel";
        String telTmp = "telTmp";
    }

    public interface ALARM{
        String ActionAlarmManager = "ALARMMANAGER";
        int ActionID =                  123456789;
    }
    public interface NOTY{
        int ON_UPDATE_ = 101;
        int ON_DISCONN = 102;
        int VIHODITE_ = 103;
        int ON_DEL_ZAKAZ = 104;
        int ON_NEW_DATA_HTML = 105;
        int FOREGROUND_SERVICE =                 106;
    }
    /**
     * Intent actions are compared with these names through name(), so renaming a constant changes
     * the action string that senders must use.
     */
    enum ACTION{cmdSend, STOPFOREGROUND_ACTION, ON_MAIN_ACTIVITY_RESUME, START_LOC}
    interface ACTION_INTENT {
        enum ALARM2{sdfsdf, dfsdfsdf   }
        enum ACTI{dfgfd, sdfsdf }
    }
    public interface CMD{
        String getStatus = "getStatus";
    }
    public static void LOG_wtf(String tag, String text, Throwable ex) {
        Log.wtf(tag, text, ex);
    }
    public static void LOG_V(String tag, String text) {
        Log.v(tag, text);
    }
    public static void LOG_D(String tag, String text) {
        Log.d(tag, text);
    }
    public static void LOG_I(String tag, String text) {
        Log.i(tag, text);
    }
    /**
     * throwable may be null, as MyService passes when onStartCommand gets no intent; Log.e then
     * writes only the text.
     */
    public static void LOG_E(String tag, String text, Throwable throwable) {
        Log.e(tag, text, throwable);
    }
}

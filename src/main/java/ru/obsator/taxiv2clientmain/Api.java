/*
 * Names shared with the web page: page functions that MainActivity calls through runJS, bridge
 * methods of the same names, and the variable that prepareWin2 defines.
 */
package ru.obsator.taxiv2clientmain;

public interface Api {
    public static final String win2 = "win2";
    public static final String apiDOM = "iframeTaxi.contentWindow";

    public static final String notify = "notify";
    public static final String getLocation = "getLocation";
    public static final String setMyLocation = "setMyLocation";
    public static final String deviceReady = "deviceReady";
    public static final String jsReady = "jsReady";
    public static final String doUpdate = "doUpdate";


    public static final String playMusic = "playMusic";
}

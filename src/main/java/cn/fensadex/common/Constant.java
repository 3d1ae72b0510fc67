/*
 * Holds app-wide settings, some filled in at runtime, folder names, error codes and activity
 * request codes shared across the app.
 */
package cn.fensadex.common;

import java.io.File;

public class Constant
{
    /**
    * Application id and version.
    */
    public static String APP_ID;
    public static String APP_TITLE;
    public static String APP_NAME;
    public static String VERSION  = "1.0";
    public static String DEVICE_ID;
    public static String USER_AGENT = "";
    /**
     * The directory of application files include user data, caches.
     */
    public static File BASE_FOLDER;
    public static final String APP_DIR_CACHES  = "Caches/";
    public static final String APP_DIR_PICTURES  = "Pictures/";
    public static final String APP_UPDATES = "Updates/";
    public static final String APP_TEMPLET = ".stm";
    public static final String APP_CHARSET = "utf-8";

    public static String APP_DIR_UPDATES = "Updates/";
    
    public static boolean CAMERA = true;

    /**
     * Codes passed to IAsyncResult.onResult: 0 is success and every failure is negative.
     */
    public static final int ERROR_SUCCESS     = 0;
    public static final int ERROR_FAILURE     = -1;
    public static final int ERROR_CANCELED    = -2;
    public static final int ERROR_NETWORK     = -3;
    public static final int ERROR_REQUEST     = -4;
    public static final int ERROR_ACCESS      = -5;
    public static final int ERROR_VERSION     = -6;
    public static final int ERROR_NOTFOUND    = -7;
    public static final int ERROR_TIMEOUT     = -8;
    public static final int ERROR_EXCEPTION   = -9;
    public static final int ERROR_IMPLEMENT   = -10;
    public static final int ERROR_DISABLED    = -11;
    public static final int ERROR_UNSUPPORT   = -12;

    /**
     * Shares -5 with ERROR_ACCESS, so the two cannot be told apart by value.
     */
    public static final int ERROR_CONTEXT   = -5;
    
    /**
     * Request codes BaseActivity.onActivityResult matches to shape results; REQ_TAKE_PHOTO,
     * REQ_RECOGNIZE and REQ_PICK_VIDEO have no branch there and receive the whole Intent.
     */
    public static final int REQ_BUNDLE_EXTRAS = 1;
    public static final int REQ_SELECT_FILE   = 800;
    public static final int REQ_PICK_IMAGE    = 801;
    public static final int REQ_TAKE_IMAGE    = 802;
    public static final int REQ_TAKE_PHOTO    = 803;
    public static final int REQ_SCAN_QRCODE   = 805;
    public static final int REQ_RECOGNIZE     = 806;
    public static final int REQ_PICK_VIDEO    = 807;
    public static final int REQ_TAKE_VIDEO    = 808;
    public static final int REQ_BLUETOOTH_ENABLE = 810;
}

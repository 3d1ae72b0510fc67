/*
 * Holds process-wide static state and helpers. setAppContext has to run first: it captures the
 * application context that preferences, toasts, resources and content queries use, and fills
 * Constant.BASE_FOLDER and densityDpi while they are still unset. Main-thread work goes through
 * postDelayed, so toasts and triggerResult callbacks run on the main looper even when called from
 * a worker. startActivityForResult parks each waiting result in a map keyed by request code, and
 * findRequest takes it back out, so each code has at most one waiting result.
 */
package cn.fensadex.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Static helpers shared by the plug-in: the app context, preferences, log, toasts, the main
 * thread, files and the activity results waiting for their IAsyncResult.
 */
public class CommonTool
{
    public static NetworkStatus networkStatus = NetworkStatus.OFFLINE;
    /**
     * Percent from the last battery broadcast; -1 until one arrives.
     */
    public static int batteryLevel = -1;
    /**
     * 0 means not yet known; setAppContext fills it once from the display metrics.
     */
    public static int densityDpi = 0;

    private static Context _appContext;
    private static Context _application;
    /**
     * Waiting results by request code; a second request with the same code replaces the first.
     */
    private static Map<Integer, IAsyncResult> _requests = new HashMap<Integer, IAsyncResult>();

    /**
     * A null context clears appContext(); preferences and toasts keep the application's context.
     */
    public static void setAppContext(Context context)
    {
        _appContext = context;
        if (context == null)
            return;
        // Falls back to the given context itself when it reports no application context.
        _application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Only the first non-null context sets the base folder and the density; later calls leave
        // them alone.
        if (Constant.BASE_FOLDER == null)
            Constant.BASE_FOLDER = context.getFilesDir();
        if (densityDpi == 0)
            densityDpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    public static Context appContext()
    {
        return _appContext;
    }

    public static SharedPreferences getPreferences(String name)
    {
        // Requires a prior setAppContext with a non-null context, since _application is used
        // directly.
        return _application.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void log(int level, String message)
    {
        // String.valueOf turns a null message into "null", which Log.println would not accept.
        Log.println(level, "fensadex", String.valueOf(message));
    }

    public static void showToast(final String message)
    {
        // Dropped silently for a null message or before any context has been set.
        if (message == null || _application == null)
            return;
        // Posted even with zero delay, so the toast is made on the main thread whatever thread
        // calls this.
        postDelayed(new Runnable() {
            public void run() {
                Toast.makeText(_application, message, Toast.LENGTH_SHORT).show();
            }
        }, 0);
    }

    public static void showToast(int resid)
    {
        if (_application != null)
            showToast(_application.getString(resid));
    }

    public static void postDelayed(Runnable task, long delayMillis)
    {
        // A new main-looper Handler each time; the task runs on the main thread no sooner than
        // delayMillis.
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
    }

    /**
     * Hands code and result to callback on the main thread; a null callback is skipped.
     */
    public static void triggerResult(final int code, final Object result, final IAsyncResult callback)
    {
        if (callback == null)
            return;
        // Posting instead of calling directly means onResult never runs inside the caller's own
        // stack, even when the caller is on the main thread.
        postDelayed(new Runnable() {
            public void run() {
                callback.onResult(code, result);
            }
        }, 0);
    }

    public static int pixelByDP(int dp)
    {
        // Before setAppContext, the system resources are used. For example, 64 dp at density 1.5
        // gives 96 px, and 10 dp at density 2 gives 20.
        Resources res = _application != null ? _application.getResources() : Resources.getSystem();
        return Math.round(dp * res.getDisplayMetrics().density);
    }

    private static byte[] readBytes(InputStream is) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        // Reads until read reports end of stream, and leaves the stream open for the caller.
        while ((len = is.read(buffer)) > 0)
            out.write(buffer, 0, len);
        return out.toByteArray();
    }

    public static String readStream(InputStream is, String charset) throws IOException
    {
        return new String(readBytes(is), charset);
    }

    /**
     * Lowercase hex of the MD5 of the UTF-8 text.
     */
    public static String md5(String text)
    {
        try {
            // An MD5 digest is 16 bytes, so the result is always 32 characters; any failure gives
            // null.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("utf-8"));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest)
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * "a=1&b=2" gives {a=1, b=2}; a pair without '=' maps its name to "".
     */
    public static Map<String, String> stringToMap(String text)
    {
        Map<String, String> map = new LinkedHashMap<String, String>();
        // Empty pieces from '&&' or a trailing '&' are skipped. A repeated name takes the later
        // value but keeps its first position in the map.
        for (String pair : text.split("&")) {
            if (pair.length() < 1)
                continue;
            // Only the first '=' splits, so 'a=b=c' maps a to 'b=c'.
            int pos = pair.indexOf('=');
            if (pos < 0)
                map.put(pair, "");
            else
                map.put(pair.substring(0, pos), pair.substring(pos + 1));
        }
        return map;
    }

    public static InputStream urlToStream(String url, boolean useCache) throws IOException
    {
        URLConnection conn = new URL(url).openConnection();
        // Six-second limits on both connecting and reading; a timeout surfaces as an IOException.
        conn.setConnectTimeout(6000);
        conn.setReadTimeout(6000);
        conn.setUseCaches(useCache);
        return conn.getInputStream();
    }

    /**
     * A file at name under Constant.BASE_FOLDER, its folders made. With mustExist, null when the
     * file is not there.
     */
    public static File fileByName(String name, boolean mustExist)
    {
        File file = new File(Constant.BASE_FOLDER, name);
        // With mustExist, no folders are made, and a directory of that name counts as missing.
        if (mustExist)
            return file.isFile() ? file : null;
        File parent = file.getParentFile();
        if (parent != null)
            parent.mkdirs();
        return file;
    }

    /**
     * Copies the stream into the file and closes the stream; false when either fails.
     */
    public static boolean copyFile(InputStream is, File file)
    {
        if (is == null || file == null)
            return false;
        try {
            // Once the file is open, both streams are closed whether or not the write worked, and
            // a failed copy deletes the partial file.
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(readBytes(is));
            } finally {
                out.close();
                is.close();
            }
            return true;
        } catch (IOException e) {
            file.delete();
            return false;
        }
    }

    public static boolean writeImage(File file, Bitmap bitmap)
    {
        try {
            File parent = file.getParentFile();
            if (parent != null)
                parent.mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                // Written as JPEG at quality 90, which drops any transparency. The result is
                // compress's own success flag; an I/O failure gives false.
                return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Base64 of a file; a relative path is taken under Constant.BASE_FOLDER.
     */
    public static String imageToBase64(String path) throws IOException
    {
        File file = new File(path);
        if (!file.isAbsolute())
            file = new File(Constant.BASE_FOLDER, path);
        InputStream is = new FileInputStream(file);
        try {
            // The whole file is read into memory, and NO_WRAP keeps the Base64 text on a single
            // line.
            return Base64.encodeToString(readBytes(is), Base64.NO_WRAP);
        } finally {
            is.close();
        }
    }

    /**
     * The file path a content Uri stands for, read from column (the data column when null).
     */
    public static String getRealPath(Uri uri, String column)
    {
        String path = null;
        if (column == null)
            column = MediaStore.MediaColumns.DATA;
        // Only the first row's single column is read; no row, or a null cursor, leaves the result
        // null.
        Cursor cursor = _application.getContentResolver().query(uri, new String[] { column }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                path = cursor.getString(0);
            cursor.close();
        }
        return path;
    }

    /**
     * Starts intent from result's activity; BaseActivity.onActivityResult hands what comes back to
     * result.
     */
    public static void startActivityForResult(Intent intent, int requestCode, IAsyncResult result)
    {
        // The result is stored before the activity starts, so the answer finds it however soon it
        // comes back; result must give a non-null activity.
        _requests.put(requestCode, result);
        result.getActivity().startActivityForResult(intent, requestCode);
    }

    /**
     * The IAsyncResult waiting for requestCode, taken off the list; null when none waits.
     */
    public static IAsyncResult findRequest(int requestCode)
    {
        // remove means each request is answered at most once; looking up the same code again gives
        // null.
        return _requests.remove(requestCode);
    }
}

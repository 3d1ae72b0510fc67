/*
 * Stand-in for the EZVIZ SDK's EzvizAPI (the SDK is not served here), with the members the
 * plug-in calls: the session (access token and expiry), kept in the app's preferences so that it
 * outlives the driver, and the requests the other stand-in classes send to the cloud stand-in.
 */
package com.videogo.openapi;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.videogo.openapi.bean.EZAccessToken;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class EzvizAPI {
    static final String API_URL = "https://open.ys7.com/api/";
    private static final EzvizAPI instance = new EzvizAPI();

    String appKey;
    boolean showLog;
    private SharedPreferences session;

    public static EzvizAPI getInstance() {
        return instance;
    }

    void init(Application app, String appKey) {
        this.appKey = appKey;
        session = app.getSharedPreferences("ezviz_sdk", Application.MODE_PRIVATE);
    }

    public String getAppKey() {
        return appKey;
    }

    /** A null token ends the session. */
    public void setAccessToken(String token) {
        if (token == null)
            session.edit().clear().commit();
        else
            session.edit().putString("token", token).commit();
    }

    /** expiresIn is the time left, in milliseconds. */
    public void setTokenExpire(int expiresIn) {
        session.edit().putLong("expire", System.currentTimeMillis() + expiresIn).commit();
    }

    /** The session's token while it has not expired, otherwise null. */
    public EZAccessToken getEZAccessToken() {
        if (session == null)
            return null;
        String token = session.getString("token", null);
        long expire = session.getLong("expire", 0L);
        if (token == null || expire <= System.currentTimeMillis())
            return null;
        return new EZAccessToken(token);
    }

    /** The stand-in keeps no per-network state, so there is nothing to look at again. */
    public void refreshNetwork() {
    }

    /** The cloud's refusal of a request, with its code. */
    public static class CloudException extends Exception {
        public final int code;

        CloudException(int code, String message) {
            super(message + " (" + code + ")");
            this.code = code;
        }
    }

    /**
     * Sends call with the session's token and the given name/value pairs; gives the reply's data,
     * or throws with the cloud's message when it refuses.
     */
    public Object request(String call, Object... pairs) throws Exception {
        EZAccessToken token = getEZAccessToken();
        StringBuilder sb = new StringBuilder("accessToken=").append(token == null ? "" : token.getAccessToken());
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] != null)
                sb.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(String.valueOf(pairs[i + 1]), "utf-8"));
        }
        byte[] post = sb.toString().getBytes("utf-8");
        HttpsURLConnection conn = (HttpsURLConnection) new URL(API_URL + call).openConnection();
        conn.setConnectTimeout(6000);
        conn.setReadTimeout(6000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = conn.getOutputStream();
        out.write(post);
        out.close();
        InputStream in = conn.getInputStream();
        JSONObject reply = new JSONObject(new String(in.readAllBytes(), "utf-8"));
        in.close();
        if (showLog)
            Log.d("EZOpenSDK", call + ": " + reply);
        if (reply.getInt("code") != 200)
            throw new CloudException(reply.getInt("code"), reply.optString("msg"));
        return reply.opt("data");
    }
}

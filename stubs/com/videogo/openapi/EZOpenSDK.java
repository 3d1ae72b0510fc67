/*
 * Stand-in for the EZVIZ SDK's EZOpenSDK (the SDK is not served here), with the members the
 * plug-in calls, each doing its work against the cloud stand-in (stubs/cloud).
 */
package com.videogo.openapi;

import android.app.Application;

import com.videogo.openapi.bean.EZAccessToken;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.EZDeviceRecordFile;
import com.videogo.stream.EZStreamCtrl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EZOpenSDK {
    private static final EZOpenSDK instance = new EZOpenSDK();

    public static void showSDKLog(boolean show) {
        EzvizAPI.getInstance().showLog = show;
    }

    /** The stand-in reaches the cloud directly; there is no peer-to-peer path to switch. */
    public static void enableP2P(boolean enable) {
    }

    /**
     * loadLibraryAbsPath is ignored and true is always returned, because nothing native is loaded
     * here; the SDK loads its native libraries from that path and can report that it failed to
     * start.
     */
    public static boolean initLib(Application application, String appKey, String loadLibraryAbsPath) {
        EzvizAPI.getInstance().init(application, appKey);
        return true;
    }

    /** Stops every player still open; the session stays. */
    public static void finiLib() {
        EZStreamCtrl.releaseAll();
    }

    public static EZOpenSDK getInstance() {
        return instance;
    }

    public EZAccessToken getEZAccessToken() {
        return EzvizAPI.getInstance().getEZAccessToken();
    }

    public void setAccessToken(String token) {
        EzvizAPI.getInstance().setAccessToken(token);
    }

    /** Ends the session at the cloud and here. */
    public void logout() throws Exception {
        try {
            EzvizAPI.getInstance().request("lapp/token/logout");
        } finally {
            setAccessToken(null);
        }
    }

    public List<EZDeviceInfo> getDeviceList(int pageStart, int pageSize) throws Exception {
        JSONArray data = (JSONArray) EzvizAPI.getInstance().request("lapp/device/list",
                "pageStart", pageStart, "pageSize", pageSize);
        List<EZDeviceInfo> list = new ArrayList<EZDeviceInfo>();
        for (int i = 0; i < data.length(); i++)
            list.add(new EZDeviceInfo(data.getJSONObject(i)));
        return list;
    }

    public List<EZDeviceRecordFile> searchRecordFileFromDevice(String deviceSerial, int cameraNo,
            Calendar startTime, Calendar endTime) throws Exception {
        JSONArray data = (JSONArray) EzvizAPI.getInstance().request("lapp/video/by/time",
                "deviceSerial", deviceSerial, "channelNo", cameraNo,
                "startTime", startTime.getTimeInMillis(), "endTime", endTime.getTimeInMillis());
        List<EZDeviceRecordFile> list = new ArrayList<EZDeviceRecordFile>();
        for (int i = 0; i < data.length(); i++)
            list.add(new EZDeviceRecordFile(data.getJSONObject(i)));
        return list;
    }

    /** Has the camera take a picture; gives the address to fetch it from. */
    public String captureCamera(String deviceSerial, int cameraNo) throws Exception {
        JSONObject data = (JSONObject) EzvizAPI.getInstance().request("lapp/device/capture",
                "deviceSerial", deviceSerial, "channelNo", cameraNo);
        return data.getString("picUrl");
    }
}

/*
 * Stand-in for the EZVIZ SDK's EZDeviceInfo (the SDK is not served here): one device of the
 * account, read from the cloud stand-in's device list.
 */
package com.videogo.openapi.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads fields from the wrapped JSON on each call: missing keys give "", 0, false or no cameras,
 * and any status but 1 reads as 2.
 */
public class EZDeviceInfo {
    private final JSONObject info;

    public EZDeviceInfo(JSONObject info) {
        this.info = info;
    }

    public String getDeviceSerial() { return info.optString("deviceSerial"); }
    public String getDeviceName() { return info.optString("deviceName"); }
    public String getDeviceType() { return info.optString("model"); }
    public String getDeviceVersion() { return info.optString("version"); }
    /** 1 online, 2 offline. */
    public int getStatus() { return info.optInt("status") == 1 ? 1 : 2; }
    public int getCameraNum() { return info.optInt("cameraNum"); }
    public boolean isSupportPTZ() { return info.optBoolean("supportPTZ"); }
    public boolean isSupportZoom() { return info.optBoolean("supportZoom"); }
    public boolean isSupportMirrorCenter() { return info.optBoolean("supportMirror"); }
    public boolean isSupportUpgrade() { return info.optBoolean("supportUpgrade"); }

    public List<EZCameraInfo> getCameraInfoList() {
        List<EZCameraInfo> list = new ArrayList<EZCameraInfo>();
        JSONArray cameras = info.optJSONArray("cameras");
        for (int i = 0; cameras != null && i < cameras.length(); i++)
            list.add(new EZCameraInfo(cameras.optJSONObject(i)));
        return list;
    }
}

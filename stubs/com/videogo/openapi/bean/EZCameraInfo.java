/*
 * Stand-in for the EZVIZ SDK's EZCameraInfo (the SDK is not served here): one channel of a
 * device, read from the cloud stand-in's device list.
 */
package com.videogo.openapi.bean;

import org.json.JSONObject;

public class EZCameraInfo {
    private final JSONObject info;

    public EZCameraInfo(JSONObject info) {
        this.info = info;
    }

    public String getDeviceSerial() { return info.optString("deviceSerial"); }
    public String getCameraName() { return info.optString("cameraName"); }
    public int getCameraNo() { return info.optInt("cameraNo"); }
}

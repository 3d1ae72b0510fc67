/*
 * Stand-in for the EZVIZ SDK's EZDeviceRecordFile (the SDK is not served here): one recorded
 * range, read from the cloud stand-in's record search.
 */
package com.videogo.openapi.bean;

import java.util.Calendar;

import org.json.JSONObject;

public class EZDeviceRecordFile {
    private final Calendar startTime = Calendar.getInstance();
    private final Calendar stopTime = Calendar.getInstance();

    public EZDeviceRecordFile(JSONObject info) {
        startTime.setTimeInMillis(info.optLong("startTime"));
        stopTime.setTimeInMillis(info.optLong("endTime"));
    }

    public Calendar getStartTime() { return startTime; }
    public Calendar getStopTime() { return stopTime; }
}

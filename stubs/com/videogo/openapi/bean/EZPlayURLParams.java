/*
 * Stand-in for the EZVIZ SDK's EZPlayURLParams (the SDK is not served here): what an ezopen://
 * address names, as Utils.getEZPlayURLParams reads it.
 */
package com.videogo.openapi.bean;

public class EZPlayURLParams {
    public String deviceSerial;
    public int cameraNo = 1;
    public String verifyCode;
    /** True for a .rec (playback) address, false for .live. */
    public boolean playback;
}

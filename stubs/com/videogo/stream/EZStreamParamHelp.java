/*
 * Stand-in for the EZVIZ SDK's EZStreamParamHelp (the SDK is not served here): which device
 * channel a player shows.
 */
package com.videogo.stream;

import com.videogo.openapi.bean.EZPlayURLParams;

public class EZStreamParamHelp {
    final String deviceSerial;
    final int cameraNo;
    final String verifyCode;

    public EZStreamParamHelp(String deviceSerial, int cameraNo) {
        this.deviceSerial = deviceSerial;
        this.cameraNo = cameraNo;
        this.verifyCode = null;
    }

    public EZStreamParamHelp(EZPlayURLParams params) {
        this.deviceSerial = params.deviceSerial;
        this.cameraNo = params.cameraNo;
        this.verifyCode = params.verifyCode;
    }
}

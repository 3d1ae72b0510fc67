/*
 * Stand-in for the EZVIZ SDK's Utils (the SDK is not served here): reads an address of the form
 * ezopen://[verifyCode@]open.ys7.com/SERIAL/CHANNEL.live (or .rec).
 */
package com.videogo.util;

import com.videogo.openapi.bean.EZPlayURLParams;

import java.net.URI;

public class Utils {
    public static EZPlayURLParams getEZPlayURLParams(String url) {
        URI uri = URI.create(url);
        String[] parts = uri.getPath().split("/");
        EZPlayURLParams params = new EZPlayURLParams();
        params.verifyCode = uri.getUserInfo();
        params.deviceSerial = parts[1];
        if (parts.length > 2) {
            String name = parts[2];
            params.playback = name.endsWith(".rec");
            params.cameraNo = Integer.parseInt(name.substring(0, name.indexOf('.')));
        }
        return params;
    }
}

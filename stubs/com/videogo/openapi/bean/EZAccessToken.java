/*
 * Stand-in for the EZVIZ SDK's EZAccessToken (the SDK is not served here): a session's token and
 * when it expires, in epoch milliseconds.
 */
package com.videogo.openapi.bean;

public class EZAccessToken {
    private final String accessToken;
    private final long expireTime;

    public EZAccessToken(String accessToken, long expireTime) {
        this.accessToken = accessToken;
        this.expireTime = expireTime;
    }

    public String getAccessToken() {
        return accessToken;
    }
}

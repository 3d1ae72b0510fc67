/*
 * Stand-in for the EZVIZ SDK's EZAccessToken (the SDK is not served here): a session's token.
 */
package com.videogo.openapi.bean;

public class EZAccessToken {
    private final String accessToken;

    public EZAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}

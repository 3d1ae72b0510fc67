/*
 * Stand-in for the EZVIZ SDK's WebLoginReq (the SDK is not served here): the query of the web
 * sign-in page, whose first character joins it to the page's address.
 */
package com.videogo.openapi.model.req;

import com.videogo.openapi.EzvizAPI;

public class WebLoginReq {
    public static String getReqData() {
        return "?client_id=" + EzvizAPI.getInstance().getAppKey() + "&response_type=token";
    }
}

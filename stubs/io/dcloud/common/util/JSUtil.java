/*
 * Stand-in for the HTML5+ runtime's JSUtil (the runtime is not served here): turns a plug-in's
 * answers into the script that the page evaluates.
 */
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

public class JSUtil {
    public static final int OK = 1;
    public static final int ERROR = 2;

    /**
     * Sends callbackId's answer to the page: the message as a JSON value when isJson, otherwise as
     * a string.
     */
    public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean isJson) {
        String value = isJson ? message : JSONObject.quote(message == null ? "" : message);
        webview.evalJS("plus.bridge.callbackFromNative(" + JSONObject.quote(callbackId)
                + ", {\"status\":" + status + ",\"message\":" + value + "});");
    }

    /**
     * The value a synchronous call hands back to the page: a quoted string when isString,
     * otherwise the text as a script value.
     */
    public static String wrapJsVar(String value, boolean isString) {
        return isString ? JSONObject.quote(value) : value;
    }
}

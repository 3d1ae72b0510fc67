/*
 * Stand-in for the HTML5+ runtime's StandardFeature (the runtime is not served here). The runtime
 * creates the feature, calls onStart once, and relays each JavaScript call to the public method
 * of that name, with the calling webview and the call's JSON arguments: execute does that relay.
 */
package io.dcloud.common.DHInterface;

import android.content.Context;
import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;

public class StandardFeature {
    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
    }

    /**
     * Calls the public method named action with (webview, args); gives what it returns, or null
     * for a method that returns nothing. An unknown name throws NoSuchMethodException.
     */
    public String execute(IWebview webview, String action, JSONArray args) throws Exception {
        Method method = getClass().getMethod(action, IWebview.class, JSONArray.class);
        try {
            Object result = method.invoke(this, webview, args);
            return result == null ? null : result.toString();
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}

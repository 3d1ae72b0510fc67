/*
 * Stand-in for the HTML5+ runtime's webview interface (the runtime is not served here): the page
 * that makes a plug-in call, with the activity that hosts it, and evalJS, through which callbacks
 * reach the page.
 */
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Context;

public interface IWebview {
    Activity getActivity();

    Context getContext();

    /** Runs script in the page; JSUtil.execCallback delivers callbacks through it. */
    void evalJS(String script);
}

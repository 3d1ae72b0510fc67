/*
 * Stand-in for the HTML5+ runtime's WeChat sign-in callback activity (the runtime is not served
 * here): a plain activity.
 */
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

/**
 * The body is empty here, while the runtime's activity answers WeChat sign-in replies.
 */
public class AbsWXCallbackActivity extends Activity {
}

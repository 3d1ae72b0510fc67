/*
 * Stand-in for the HTML5+ runtime's WeChat payment callback activity (the runtime is not served
 * here): a plain activity.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;

/**
 * The body is empty here, while the runtime's activity answers WeChat payment replies.
 */
public class AbsWXPayCallbackActivity extends Activity {
}

/*
 * Callback receiving an operation's result code and payload.
 */
package cn.fensadex.common;

import android.app.Activity;

public interface IAsyncResult
{
    public Activity getActivity();
    public void onResult(int code, Object result);
}

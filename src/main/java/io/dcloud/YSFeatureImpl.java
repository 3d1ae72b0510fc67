/*
 * Exposes monitor functions to JavaScript pages through a DCloud StandardFeature. onStart installs
 * a YingshiDriver into MonitorManager, and login installs one lazily if none exists yet.
 * Asynchronous calls (login, logout, playHistory) answer through a JS callback id taken from
 * argument 0, using DoCallback where the driver answers later. Synchronous calls return wrapped JS
 * values: JSON text, or "true"/"false". The two play calls open BaseActivity with a RealFragment
 * or PlayFragment passed through the static BaseActivity.startFragment.
 */
package io.dcloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.fensadex.common.BaseActivity;
import cn.fensadex.common.CommonTool;
import cn.fensadex.common.IAsyncResult;
import cn.fensadex.monitor.MonitorCamera;
import cn.fensadex.monitor.MonitorDevice;
import cn.fensadex.monitor.MonitorManager;
import cn.fensadex.monitor.PlayFragment;
import cn.fensadex.monitor.RealFragment;
import cn.fensadex.monitor.YingshiDriver;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class YSFeatureImpl extends StandardFeature {
	@Override
	public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
		CommonTool.setAppContext(pContext);
		MonitorManager.install(new YingshiDriver(pContext, "YOUR_EZVIZ_APP_KEY"));
	}

	/**
	 * Routes one asynchronous driver result to one JS callback: errcode 0 is reported as OK and
	 * any other value as ERROR.
	 */
	private class DoCallback implements IAsyncResult {
		private String 		 _callBackID;
		private IWebview	 _pWebview;

		public DoCallback(IWebview pWebview, String callBackID) {
			_pWebview = pWebview;
			_callBackID = callBackID;
		}

		@Override
		public void onResult(int errcode, Object result) {
			String json = null;
			if ( result != null ) {
				json = result.toString();
			}
			boolean isJson = false;
			// The text is sent as JSON only when it starts with { or [. For example, "[1,2]" goes
			// as JSON, "true" goes as a plain string, and a null result sends null.
			if ( json != null && json.length() > 0 ) {
				char ch = json.charAt(0);
				if ( ch == '{' || ch == '[' ) {
					isJson = true;
				}
			}
			if ( errcode == 0 ) {
				JSUtil.execCallback(_pWebview, _callBackID, json, JSUtil.OK, isJson);
			} else {
				JSUtil.execCallback(_pWebview, _callBackID, json, JSUtil.ERROR, isJson);
			}
		}

		@Override
		public Activity getActivity() {
			return _pWebview.getActivity();
		}
	}


	public void logout(IWebview pWebview, JSONArray array) {

		CommonTool.log(Log.INFO, "logout: " + array.toString());
		// Argument 0 is the callback id. When already logged out, success is reported at once
		// without calling the driver.
		String callBackID = array.optString(0);
		if ( MonitorManager.driver().isLogin() ) {
			DoCallback callback = new DoCallback(pWebview, callBackID);
			MonitorManager.driver().logout(callback);
		} else {
			JSUtil.execCallback(pWebview, callBackID, "true", JSUtil.OK, false);
		}
	}


	public void login(IWebview pWebview, JSONArray array) {
		// Installs the driver here too, so login works even if onStart has not run.
		if ( MonitorManager.shared() == null ) {
			CommonTool.setAppContext(pWebview.getContext());
			MonitorManager.install(new YingshiDriver(pWebview.getContext(), "YOUR_EZVIZ_APP_KEY"));
		}

		CommonTool.log(Log.INFO, "login: " + array.optString(0));
		String callBackID = array.optString(0);
		if ( array.length() > 2 ) {
			String username = array.optString(1);
			String password = array.optString(2);
			boolean autologin = false;
			if ( array.length() > 3 ) {
				String param = array.optString(3);
				if ( param.equals("true") || param.equals("1") ) {
					autologin = true;
				}
			}
			DoCallback callback = new DoCallback(pWebview, callBackID);
			MonitorManager.driver().login("YOUR_EZVIZ_ACCESS_TOKEN", callback);
		} else {
			DoCallback callback = new DoCallback(pWebview, callBackID);
			MonitorManager.driver().login("YOUR_EZVIZ_ACCESS_TOKEN", callback);
		}
	}


	/**
	 * Returns a JSON array of every camera the driver lists, or false when not logged in; the
	 * arguments are ignored.
	 */
	public String allDevices(IWebview pWebview, JSONArray array) {
		if ( MonitorManager.driver().isLogin() ) {
			List<MonitorCamera> allItems = new ArrayList<MonitorCamera>();
			MonitorManager.driver().getDevices(allItems);

			JSONArray devices = new JSONArray();
			for ( MonitorCamera camera : allItems ) {
				devices.put(camera.toJSON());
			}
			return JSUtil.wrapJsVar(devices.toString(), false);
		} else {
			return JSUtil.wrapJsVar("false", false);
		}
	}

	public String getDevice(IWebview pWebview, JSONArray array) {
		CommonTool.log(Log.INFO, "getDevice " + array.toString());
		if ( MonitorManager.driver().isLogin() ) {
			// Argument 0 is the device id. With only that argument the whole device's JSON is
			// returned; argument 1 selects a channel's camera instead.
			if ( array.length() >= 1 ) {
				String device = array.optString(0);
				CommonTool.log(Log.INFO, "getDevice device " + device);
				MonitorDevice devinfo = MonitorManager.driver().findDevice(device);
				CommonTool.log(Log.INFO, "getDevice info " + devinfo);
				if ( devinfo == null ) {
					return JSUtil.wrapJsVar("false", false);
				}
				if ( array.length() == 1 ) {
					return JSUtil.wrapJsVar(devinfo.toJSON().toString(), false);
				} else {
					// Non-numeric channel text makes parseInt throw a NumberFormatException, which
					// propagates to the caller.
					int channel = Integer.parseInt(array.optString(1));
					MonitorCamera camerainfo = devinfo.findByChannel(channel);
					if ( camerainfo != null ) {
						return JSUtil.wrapJsVar(camerainfo.toJSON().toString(), false);
					}
					// Channel 1 with no matching camera falls back to the device's JSON; any other
					// unmatched channel returns false.
					if ( channel == 1 ) {
						return JSUtil.wrapJsVar(devinfo.toJSON().toString(), false);
					}
					return JSUtil.wrapJsVar("false", false);
				}
			}
		}
		return JSUtil.wrapJsVar("false", false);
	}


	public String onlyDevice(IWebview pWebview, JSONArray array) {
		CommonTool.log(Log.INFO, "onlyDevice: " + array.optString(0));
		// Needs a login plus arguments 0 (device id) and 1 (password), which are passed to the
		// manager's setOnlyDevice.
		if ( MonitorManager.driver().isLogin() && array.length() >= 2 ) {
			String device = array.optString(0);
			String passwd = array.optString(1);
			MonitorManager.shared().setOnlyDevice(device, passwd);
			return JSUtil.wrapJsVar("true", false);
		} else {
			return JSUtil.wrapJsVar("false", false);
		}
	}


	public String setPassword(IWebview pWebview, JSONArray array) {
		CommonTool.log(Log.INFO, "onlyDevice: " + array.optString(0));
		// The log tag reads onlyDevice, but this path stores the device's verify code in the
		// driver. YingshiPlayer reads that code back before every live or playback start.
		if ( MonitorManager.driver().isLogin() && array.length() >= 2 ) {
			String device = array.optString(0);
			String passwd = array.optString(1);
			MonitorManager.driver().setPassword(device, passwd);
			return JSUtil.wrapJsVar("true", false);
		} else {
			return JSUtil.wrapJsVar("false", false);
		}
	}


	public String playRealtime(final IWebview pWebview, JSONArray array) {
		CommonTool.log(Log.INFO, "playRealtime: " + array.toString());
		if ( MonitorManager.driver().isLogin() && array.length() >= 2 ) {
			final String device = array.optString(0);
			final int channel = Integer.parseInt(array.optString(1));
			// The activity is opened in a runnable queued through CommonTool.postDelayed with zero
			// delay, while this method returns true at once. The fragment is handed to
			// BaseActivity through the static startFragment field, set before startActivity.
			CommonTool.postDelayed(new Runnable() {
				@Override
				public void run() {
					BaseActivity.startFragment = new RealFragment(device, channel);
					Intent intent = new Intent(pWebview.getActivity(), BaseActivity.class);
					pWebview.getActivity().startActivity(intent);
				}
			}, 0);
			return JSUtil.wrapJsVar("true", false);
		} else {
			return JSUtil.wrapJsVar("false", false);
		}
	}


	public void playHistory(final IWebview pWebview, JSONArray array) {
		CommonTool.log(Log.INFO, "playHistory: " + array.toString());
		// Argument 0 is the callback id, 1 the device, and the optional 2 the channel, which
		// defaults to 1. Both outcomes report with OK status, carrying "true" or "false".
		String callBackID = array.optString(0);
		if ( MonitorManager.driver().isLogin() && array.length() >= 2 ) {
			final String device = array.optString(1);
			int channel = 1;
			if ( array.length() > 2 ) {
				channel = Integer.parseInt(array.optString(2));
			}
			final int playChannel = channel;
			CommonTool.postDelayed(new Runnable() {
				@Override
				public void run() {
					BaseActivity.startFragment = new PlayFragment(device, playChannel);
					Intent intent = new Intent(pWebview.getActivity(), BaseActivity.class);
					pWebview.getActivity().startActivity(intent);
				}
			}, 0);
			JSUtil.execCallback(pWebview, callBackID, "true", JSUtil.OK, false);
		} else {
			JSUtil.execCallback(pWebview, callBackID, "false", JSUtil.OK, false);
		}
	}


	public String imageBase64(IWebview pWebview, JSONArray array) {
		try {
			// Argument 0 is passed to imageToBase64; any exception gives an empty string instead
			// of an error to the page.
			String base64 = CommonTool.imageToBase64(array.optString(0));
			return JSUtil.wrapJsVar(base64, true);
		} catch (Exception e) {
			return JSUtil.wrapJsVar("", true);
		}
	}

}

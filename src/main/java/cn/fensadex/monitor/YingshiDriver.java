/*
 * Drives cameras on the ys7 open cloud. It logs in to get an access token, keeps an in-memory map
 * of devices keyed by serial, and forwards device, PTZ, preset and scene-switch operations to the
 * EZOpenSDK or to form-encoded POSTs sent through httpRequest. Methods that reach the network
 * queue a Runnable on a single-thread executor, run off the caller's thread in submission order,
 * and report through CommonTool.triggerResult on the given callback. A successful login stores the
 * token in the SDK and its expiry in preferences, then fills the device map; later operations read
 * both. Event bus handlers release the SDK when the app is destroyed and refresh its network on
 * reconnect.
 */
package cn.fensadex.monitor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.fensadex.common.AppStatus;
import cn.fensadex.common.CommonTool;
import cn.fensadex.common.Constant;
import cn.fensadex.common.EventBus;
import cn.fensadex.common.IAsyncResult;
import cn.fensadex.common.NetworkStatus;

import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EzvizAPI;
import com.videogo.openapi.bean.EZAccessToken;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.EZDeviceRecordFile;
import com.videogo.openapi.model.req.WebLoginReq;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class YingshiDriver implements ICameraDriver
{
	/**
	 * First step of the account login: a GET here returns a page from which the from value is
	 * taken, and it sets session cookies for the next request.
	 */
	public static final String AUTH_URL = "https://auth.ys7.com/oauth/authorize";
	/**
	 * Second step of the account login: the credentials are POSTed here, and the page that comes
	 * back holds the access_token fragment.
	 */
	public static final String LOGIN_URL= "https://auth.ys7.com/doLogin";
	/**
	 * Prefix for every open API call; login and httpRequest append paths such as lapp/device/info
	 * to it.
	 */
	public static final String BASE_URL = "https://open.ys7.com/api/";
	
	/**
	 * One worker thread, so queued tasks never overlap and run in the order they were submitted; a
	 * login queued before allDevice finishes first.
	 */
	private ExecutorService _taskService;
	/**
	 * Cached devices by serial. _allDeviceSync fills it, add, remove, rename and query change it,
	 * and logout replaces it with an empty map.
	 */
	private Map<String, MonitorDevice> _allDevices;
	/**
	 * Preferences named after the class. They hold expires_at (token expiry in epoch milliseconds)
	 * and one validation-code entry per device serial.
	 */
	private SharedPreferences _config;
	/**
	 * Non-null means logged in. isLogin and the early return in both login methods depend on it.
	 */
	private EZAccessToken _accessToken;
	private String _appKey;
	
	/**
	 * initLib runs only when context is an Application or an Activity; any other Context skips SDK
	 * initialisation. A token cached by the SDK is reused only while the saved expiry is still
	 * ahead of now and the token string is non-empty. Otherwise _accessToken stays null and a
	 * login is needed.
	 */
	public YingshiDriver(Context context, String appKey)
	{
		_taskService = Executors.newSingleThreadExecutor();
		_config = CommonTool.getPreferences(getClass().getSimpleName());
		EventBus.shared().register(this);
		EZOpenSDK.showSDKLog(false);
		EZOpenSDK.enableP2P(false);
		_appKey = appKey;
		// initLib takes the Application; an Activity supplies it through getApplication.
		if (context instanceof Application)
			EZOpenSDK.initLib((Application)context, _appKey, "");
		else if (context instanceof Activity)
			EZOpenSDK.initLib(((Activity) context).getApplication(), _appKey, "");

		// A missing key reads as 0, which is never in the future, so a first run always starts
		// logged out.
		if (_config.getLong("expires_at", 0L) > System.currentTimeMillis()) {
			_accessToken = EZOpenSDK.getInstance().getEZAccessToken();
			if (_accessToken != null) {
				String value = _accessToken.getAccessToken();
				if (value == null || value.length() < 1)
						_accessToken = null;
			}
		}
		// Starts empty even when a token was restored. The login methods then see size 0 and fetch
		// the list instead of reporting success straight away.
		_allDevices = new HashMap<String, MonitorDevice>();
	}
	
	@Override
	public int getFeatures() { 
		// Bit flags combined with OR; callers test single capabilities against the interface
		// constants.
		return CONFIG_WIFI | CONFIG_WARN | CONFIG_CRYPT | CAN_STATUS_LED | CAN_CHANGE_NAME; 
	} 
	
	@Override
	public boolean isLogin() { return _accessToken != null; }
	
	/**
	 * Logs in with the app key and secret through lapp/token/get. While a token is held, no
	 * request is made: the device list is loaded if the map is empty, otherwise success is
	 * reported at once. On code 200, expireTime is read as an absolute epoch-ms time and its
	 * distance from now becomes the SDK token lifetime. The device list is then loaded on the same
	 * worker thread.
	 */
	@Override
	public void login(final String appSecret, final IAsyncResult callback)
	{
		if (_accessToken != null) 
		{
			if (_allDevices.size() == 0)
				 allDevice(callback);
			else CommonTool.triggerResult(0, true, callback);
			return;
		}

		_taskService.execute(new Runnable() {
			public void run() {
				try {
					String uri = BASE_URL + "lapp/token/get";
					HttpsURLConnection conn = (HttpsURLConnection) new URL(uri).openConnection();
					
					conn.setReadTimeout(6000);
					conn.setConnectTimeout(6000);
					conn.setUseCaches(false);
					conn.setDoInput(true);
					conn.setDoOutput(true);
					StringBuilder sb = new StringBuilder(256);
					sb.append("appKey=").append(_appKey);
					sb.append("&appSecret=").append(appSecret);
					byte[] post = sb.toString().getBytes("utf-8");

					conn.setRequestMethod("POST");
					conn.setRequestProperty("Connection", "close");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write(post);
					out.flush();
					out.close();

					InputStream is = conn.getInputStream();
					String result = CommonTool.readStream(is, "utf-8");
					is.close();
					CommonTool.log(Log.DEBUG, "MonitorManager.loginResult: " + result);
					JSONObject json = new JSONObject(result);
					// Any other code produces ERROR_FAILURE carrying the raw body. A reply with no
					// code field throws and becomes ERROR_EXCEPTION.
					if (json.getInt("code") == 200) {
						JSONObject data = json.getJSONObject("data");
						String access_token = data.getString("accessToken");
						long expireAt = data.getLong("expireTime");
						// Example: with now at 5,000 and expireTime at 605,000, expires_in is
						// 600,000 ms.
						int expires_in = (int)(expireAt - System.currentTimeMillis());
						
						EzvizAPI.getInstance().setAccessToken(access_token);
						EzvizAPI.getInstance().setTokenExpire(expires_in);
						// Reads the token back from the SDK so _accessToken holds the same object
						// the SDK now uses.
						_accessToken = EzvizAPI.getInstance().getEZAccessToken();
						// commit writes synchronously here on the worker, so the expiry is stored
						// before the device list is requested.
						_config.edit().putLong("expires_at", expireAt).commit();
						// Called directly, not through allDevice, because this already runs on the
						// worker thread; its result becomes the login result.
						_allDeviceSync(callback);
					} else {
						CommonTool.triggerResult(Constant.ERROR_FAILURE, result, callback);
					}
				} catch (Exception ex) {
					CommonTool.triggerResult(Constant.ERROR_EXCEPTION, ex.getMessage(), callback);
				}
			}
		});
	}
	
	/**
	 * Logs in with account credentials in two requests. A GET to AUTH_URL collects cookies and the
	 * from value, then a POST to LOGIN_URL sends the credentials and returns a page holding the
	 * token. encrypted true means passwd is already the MD5 form to send; otherwise it is hashed
	 * here. The second request runs only when the first returns HTTP 200.
	 */
	@Override
	public void login(final String userid, final String passwd, final boolean encrypted, final IAsyncResult callback)
	{
		CommonTool.log(Log.DEBUG, "MonitorManager.login: " + userid);
		if (_accessToken != null) 
		{
			if (_allDevices.size() == 0)
				allDevice(callback);
			else CommonTool.triggerResult(0, true, callback);
			return;
		}

		_taskService.execute(new Runnable() {
			public void run() {
				try {
					String uri, param = WebLoginReq.getReqData();
					long time = System.currentTimeMillis();
					// Installing an accept-all CookieManager as the process-wide default makes
					// HttpURLConnection store the GET's cookies and send them with the POST. It
					// replaces any default handler set elsewhere in the process.
					CookieManager manager = new CookieManager();
					manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
					CookieHandler.setDefault(manager);
					// param from the SDK is appended right after AUTH_URL. When it is reused as
					// the form body, its first character is dropped.
					uri = AUTH_URL + param + "&timesnap=" + time;

					HttpsURLConnection conn = (HttpsURLConnection) new URL(uri).openConnection();
					conn.setReadTimeout(6000);
					conn.setConnectTimeout(6000);
					conn.setUseCaches(false);
					conn.setDoInput(true);

					conn.setRequestMethod("GET");
					conn.setRequestProperty("Connection", "close");
					int code = conn.getResponseCode();
					if (code == 200) {
						InputStream is = conn.getInputStream();
						String result = CommonTool.readStream(is, "utf-8");
						is.close();
						// from : 'd1241784819647918671'
						String from = "d1241784819647918671";
						// Without the marker the default from value is kept; pos > 0 also ignores
						// a match at index 0. The value starts 8 characters after the marker,
						// which is the marker's length, and ends at the next single quote.
						int pos = result.indexOf("from : '");
						if (pos > 0) {
							pos += 8;
							int end = result.indexOf("'", pos);
							from = result.substring(pos, end);
						}
					
					    /// second request
						conn.disconnect();
						time = System.currentTimeMillis();
						uri = LOGIN_URL + "?t=" + time;
						conn = (HttpsURLConnection) new URL(uri).openConnection();
						conn.setReadTimeout(6000);
						conn.setConnectTimeout(6000);
						conn.setUseCaches(false);
						conn.setDoInput(true);
						conn.setDoOutput(true);
						StringBuilder sb = new StringBuilder(256);
						// The SDK parameters become the start of the form body, without their
						// first character and with every == removed.
						sb.append(param.substring(1).replace("==", ""));
						sb.append("&account=").append(userid);
						sb.append("&password=");
						if (encrypted)
							sb.append(passwd);
						else sb.append(CommonTool.md5(passwd));
						
						// r is 7 followed by the digits of Math.random() after the leading 0. and
						// the point; for example 0.4821 gives r=74821.
						String random = "" + Math.random();
						sb.append("&from=").append(from);
						sb.append("&r=7").append(random.substring(2));
						sb.append("&returnUrl=default");
						byte[] post = sb.toString().getBytes("utf-8");

						conn.setRequestMethod("POST");
						conn.setRequestProperty("Connection", "close");
						// AS_LastUser is added explicitly next to the cookies the CookieManager
						// keeps from the GET.
						conn.setRequestProperty("Cookie", "AS_LastUser=" + userid);
						conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream out = conn.getOutputStream();
						out.write(post);
						out.flush();
						out.close();

						code = conn.getResponseCode();
						is = conn.getInputStream();
						result = CommonTool.readStream(is, "utf-8");
						is.close();
						CommonTool.log(Log.DEBUG, "MonitorManager.loginResult: " + result);
						pos = result.indexOf("access_token=");
						// The token arrives as a query fragment such as
						// access_token=...&expires_in=..., which ends at the next double quote. If
						// the marker is not found, the whole response body is returned with
						// ERROR_FAILURE.
						if (pos > 0) {
							int end = result.indexOf("\"", pos);
							Map<String, String> all = CommonTool.stringToMap(result.substring(pos, end));
							String access_token = all.get("access_token");
							// expires_in comes in seconds and is turned into milliseconds; 604800
							// becomes 604800000. A missing value makes Integer.valueOf throw,
							// which is reported as ERROR_EXCEPTION.
							int expires_in = Integer.valueOf(all.get("expires_in")) * 1000;
							EzvizAPI.getInstance().setAccessToken(access_token);
							EzvizAPI.getInstance().setTokenExpire(expires_in);
							_accessToken = EzvizAPI.getInstance().getEZAccessToken();
							// Unlike the app-key login, the stored expiry here is computed as now
							// plus the lifetime.
							long expireAt = System.currentTimeMillis() + expires_in;
							_config.edit().putLong("expires_at", expireAt).commit();
							_allDeviceSync(callback);
						} else {
							CommonTool.triggerResult(Constant.ERROR_FAILURE, result, callback);
						}
					}
				} catch (Exception ex) {
					CommonTool.triggerResult(Constant.ERROR_EXCEPTION, ex.getMessage(), callback);
				}
			}
		});
	}
	
	/**
	 * With no token it reports success at once. Otherwise the worker attempts the SDK logout,
	 * ignoring any exception, then clears the device map and the token in both this driver and the
	 * SDK, reports success and notifies MonitorManager, in that order.
	 */
	@Override
	public void logout(final IAsyncResult callback)
	{
		CommonTool.log(Log.DEBUG, "MonitorManager.logout");
		if (_accessToken == null) { CommonTool.triggerResult(0, true, callback); return; }
		_taskService.execute(new Runnable() {
			public void run() {
				try { 
					EZOpenSDK.getInstance().logout(); 
				} catch (Exception ex) { }
				_allDevices = new HashMap<String, MonitorDevice>();
				_accessToken = null;
				EZOpenSDK.getInstance().setAccessToken(null);
				CommonTool.triggerResult(0, true, callback);
				MonitorManager.onLogout();
			}
		});
	}
	
	/**
	 * Splits content on carriage returns. Field 1 is the serial, field 2 the validation code and
	 * field 3 the model; field 0 is not read. For fields x, SN1, ABC, M1 the result has devid SN1
	 * and model M1, and ABC is saved as SN1's code. With fewer than four fields, or null content,
	 * an exception makes the method return null and saves nothing.
	 */
	@Override
	public MonitorDevice filterDevice(String content)
	{
		CommonTool.log(Log.DEBUG, "MonitorManager.filterDevice: " + content);
		MonitorDevice device;
		try {
			device = new MonitorDevice();
			String[] items = content.split("\r");
			device.devid = items[1];
			device.model = items[3];
			setPassword(items[1], items[2]);
		} catch (Exception ex) { device = null; }
		return device;
	}

	@Override
	public String getPassword(String devid)
	{
		// Empty string when no code was saved for this serial; addDevice then sends an empty
		// validateCode.
		return _config.getString(devid, "");
	}
	
	@Override
	public void setPassword(String devid, String password)
	{
		CommonTool.log(Log.DEBUG, "MonitorManager.setPassword: " + devid);
		// Keyed by the bare serial in the same preferences as expires_at; commit blocks the
		// calling thread until written.
		_config.edit().putString(devid, password).commit();
	}
	
	/**
	 * No cache check here, unlike remove or rename: any serial is sent to lapp/device/upgrade as
	 * given.
	 */
	@Override
	public void upgradeDevice(final String device, final IAsyncResult callback)
	{
		CommonTool.log(Log.DEBUG, "MonitorManager.upgradeDevice: " + device);
		_taskService.execute(new Runnable() {
			public void run() {
				try {
					StringBuilder sb = new StringBuilder(256);
					// A null token, meaning not logged in, throws here and is reported as
					// ERROR_EXCEPTION.
					sb.append("accessToken=").append(_accessToken.getAccessToken());
					sb.append("&deviceSerial=").append(device);
					JSONObject json = httpRequest(sb.toString(), "lapp/device/upgrade");
					if (json.getInt("code") == 200) {
						CommonTool.triggerResult(0, true, callback);
					} else {
						CommonTool.triggerResult(Constant.ERROR_FAILURE, json.getString("msg"), callback);
					}
				} catch (Exception ex) {
					CommonTool.triggerResult(Constant.ERROR_EXCEPTION, ex.getMessage(), callback);
				}
			}
		});		
	}
	
	/**
	 * Reports false at once for a serial not in the map. Otherwise it refreshes the cached entry's
	 * name, model and online state from lapp/device/info, then reads the scene switch. A non-200
	 * from that second call leaves switchOn unchanged and still reports success.
	 */
	@Override
	public void queryParams(final String device, final IAsyncResult callback)
	{
		CommonTool.log(Log.DEBUG, "MonitorManager.getDevice: " + device);
		if (!_allDevices.containsKey(device)) {
			CommonTool.triggerResult(0, false, callback);
			return;
		}
		
		_taskService.execute(new Runnable() {
			public void run() {
				try {
					StringBuilder sb = new StringBuilder(256);
					sb.append("accessToken=").append(_accessToken.getAccessToken());
					sb.append("&deviceSerial=").append(device);
					
					JSONObject json = httpRequest(sb.toString(), "lapp/device/info");
					if (json.getInt("code") == 200) {
						JSONObject item = json.getJSONObject("data");
						MonitorDevice current = _allDevices.get(device);
						current.display = item.getString("deviceName");
						current.model = item.getString("model");
						// Status 1 means online; any other value, 0 included, means offline.
						if (item.getInt("status") == 1)
							 current.status = MonitorCamera.Status.ONLINE;
						else current.status = MonitorCamera.Status.OFFLINE;
						
						// Reuses the same form, because the switch-status call takes the same
						// token and serial.
						json = httpRequest(sb.toString(), "lapp/device/scene/switch/status");
						if (json.getInt("code") == 200) {
							// {"data":{"enable":0},"code":200,"msg":"操作成功！"}
							JSONObject data = json.getJSONObject("data");
							current.switchOn = data.getInt("enable") == 1;
						}
						CommonTool.triggerResult(0, true, callback);
					} else {
						CommonTool.triggerResult(Constant.ERROR_FAILURE, json.getString("msg"), callback);
					}
				} catch (Exception ex) {
					CommonTool.triggerResult(Constant.ERROR_EXCEPTION, ex.getMessage(), callback);
				}
			}
		});		
	}
	
	/**
	 * Sends the validation code saved for this serial by setPassword, which filterDevice calls. A
	 * serial already cached reports false with no request. On success the caller's own object is
	 * cached and the serial is passed to the callback.
	 */
	@Override
	public void addDevice(final MonitorDevice device, final IAsyncResult callback)
	{
		CommonTool.log(Log.DEBUG, "MonitorManager.addDevice: " + device.devid);
		if (_allDevices.containsKey(device.devid)) {
			CommonTool.triggerResult(0, false, callback);
			return;
		}
		
		_taskService.execute(new Runnable() {
			public void run() {
				try {
					StringBuilder sb = new StringBuilder(256);
					sb.append("accessToken=").append(_accessToken.getAccessToken());
					sb.append("&validateCode=").append(YingshiDriver.this.getPassword(device.devid));
					sb.append("&deviceSerial=").append(device.devid);
					
					JSONObject json = httpRequest(sb.toString(), "lapp/device/add");
					if (json.getInt("code") == 200) {
						_allDevices.put(device.devid, device);
						CommonTool.triggerResult(0, device.devid, callback);
					} else {
						CommonTool.triggerResult(Constant.ERROR_FAILURE, json.getString("msg"), callback);
					}
				} catch (Exception ex) {
					CommonTool.triggerResult(Constant.ERROR_EXCEPTION, ex.getMessage(), callback);
				}
			}
		});		
	}

	/**
	 * The cache entry is removed only after the server accepts the delete, so a failed call leaves
	 * it listed.
	 */
	@Override
	public void removeDevice(final String device, final IAsyncResult callback)
	{
		CommonTool.log(Log.DEBUG, "MonitorManager.removeDevice: " + device);
		if (!_allDevices.containsKey(device)) {
			CommonTool.triggerResult(0, false, callback);
			return;
		}
		
		_taskService.execute(new Runnable() {
			public void run() {
				try {
					StringBuilder sb = new StringBuilder(256);
					sb.append("accessToken=").append(_accessToken.getAccessToken());
					sb.append("&deviceSerial=").append(device);
					
					JSONObject json = httpRequest(sb.toString(), "lapp/device/delete");
					if (json.getInt("code") == 200) {
						_allDevices.remove(device);
						CommonTool.triggerResult(0, true, callback);
					} else {
						CommonTool.triggerResult(Constant.ERROR_FAILURE, json.getString("msg"), callback);
					}
				} catch (Exception ex) {
					CommonTool.triggerResult(Constant.ERROR_EXCEPTION, ex.getMessage(), callback);
				}
			}
		});		
	}
	
	/**
	 * The name is URL-encoded for the form body, but the cached display name keeps the unencoded
	 * text.
	 */
	@Override
	public void renameDevice(final String device, final String newName, final IAsyncResult callback)
	{
		CommonTool.log(Log.DEBUG, "MonitorManager.renameDevice: " + device);
		if (!_allDevices.containsKey(device)) {
			CommonTool.triggerResult(0, false, callback);
			return;
		}
		
		_taskService.execute(new Runnable() {
			public void run() {
				try {
					StringBuilder sb = new StringBuilder(256);
					sb.append("accessToken=").append(_accessToken.getAccessToken());
					sb.append("&deviceSerial=").append(device);
					sb.append("&deviceName=").append(URLEncoder.encode(newName, "utf-8"));
					
					JSONObject json = httpRequest(sb.toString(), "lapp/device/name/update");
					if (json.getInt("code") == 200) {
						MonitorDevice current = _allDevices.get(device);
						current.display = newName;
						CommonTool.triggerResult(0, true, callback);
					} else {
						CommonTool.triggerResult(Constant.ERROR_FAILURE, json.getString("msg"), callback);
					}
				} catch (Exception ex) {
					CommonTool.triggerResult(Constant.ERROR_EXCEPTION, ex.getMessage(), callback);
				}
			}
		});		
	}
	
	/**
	 * Asks the SDK for a capture URL of this channel, downloads it into the camera's cover file
	 * and reloads the cover. A failed copy reports (0, false) rather than an error code.
	 */
	@Override
	public void captureDevice(final String devid, final int channel, final IAsyncResult callback)
	{
		CommonTool.log(Log.DEBUG, "MonitorManager.captureDevice: " + devid + "," + channel);
		if (!_allDevices.containsKey(devid)) {
			CommonTool.triggerResult(0, false, callback);
			return;
		}
		
		_taskService.execute(new Runnable() {
			public void run() {
				try {
					InputStream is = CommonTool.urlToStream(EZOpenSDK.getInstance().captureCamera(devid, channel), false);
					MonitorCamera camera = _allDevices.get(devid);
					File saveFile = CommonTool.fileByName(camera.getCoverName(), false);
					if (CommonTool.copyFile(is, saveFile)) {
						camera.loadCover();
						CommonTool.triggerResult(0, true, callback);
					} else {
						CommonTool.triggerResult(0, false, callback);
					}
				} catch (Exception ex) {
					CommonTool.triggerResult(Constant.ERROR_EXCEPTION, ex.getMessage(), callback);
				}			
			}
		});		
	}
	
	/**
	 * Runs on the calling thread and is only called from tasks on the worker. It requests page 0
	 * with page size 50 from the SDK and puts one MonitorDevice per serial into the map, replacing
	 * entries with the same serial; entries whose serials are not listed stay. A device with more
	 * than one camera gets an items list with one online MonitorCamera per channel; otherwise the
	 * device is itself channel 1 and supports capture.
	 */
	private void _allDeviceSync(IAsyncResult callback)
	{
		try {
			List<EZDeviceInfo> list = EZOpenSDK.getInstance().getDeviceList(0, 50);
			for(EZDeviceInfo item : list) 
			{
				MonitorCamera sdkdev;
				MonitorDevice current = new MonitorDevice();
				current.devid = item.getDeviceSerial();
				if (item.getCameraNum() > 1) {
					List<EZCameraInfo> camlist = item.getCameraInfoList();
					current.items = new ArrayList<MonitorCamera>(camlist.size());
					for(EZCameraInfo camitem : camlist) {
						sdkdev = new MonitorCamera();
						sdkdev.devid = camitem.getDeviceSerial();
						sdkdev.display = camitem.getCameraName();
						sdkdev.channel = camitem.getCameraNo();
						sdkdev.status  = MonitorCamera.Status.ONLINE;
						CommonTool.log(Log.INFO, "device: " + sdkdev.devid + "," + sdkdev.channel);
						current.items.add(sdkdev);
					}
				} else {
					current.channel = 1;
					current.supportCapture = true;
					CommonTool.log(Log.INFO, "device: " + current.devid + "," + 1);
				}
				
				current.display = item.getDeviceName();
				current.model = item.getDeviceType();
				current.version = item.getDeviceVersion();
				if (item.getStatus() == 1)
					 current.status = MonitorCamera.Status.ONLINE;
				else current.status = MonitorCamera.Status.OFFLINE;
				
				current.supportPTZ = item.isSupportPTZ();
				current.supportZoom = item.isSupportZoom();
				current.supportMirror = item.isSupportMirrorCenter();
				current.supportUpgrade = item.isSupportUpgrade();
				_allDevices.put(current.devid, current);
			} 
			CommonTool.triggerResult(0, true, callback);
		} catch (Exception ex) {
			// Besides the error result, a toast shows the message.
			CommonTool.showToast(ex.getMessage());
			CommonTool.triggerResult(Constant.ERROR_EXCEPTION, ex.getMessage(), callback);
		}
	}
	
	/**
	 * Queues the sync, so it runs only after tasks already queued, such as a login in progress.
	 */
	@Override
	public void allDevice(final IAsyncResult callback)
	{
		CommonTool.log(Log.DEBUG, "MonitorManager.allDevice");
		_taskService.execute(new Runnable() {
			public void run() {
				_allDeviceSync(callback);
			}
		});		
	}
	
	/**
	 * Like the other not-implemented operations, it reports ERROR_IMPLEMENT synchronously on the
	 * caller's thread without queuing.
	 */
	@Override
	public void rebootDevice(String device, IAsyncResult callback) { CommonTool.triggerResult(Constant.ERROR_IMPLEMENT, "not implemented", callback); }
	
	@Override
	public void connectDevice(String devid, IAsyncResult callback) { 
		CommonTool.triggerResult(Constant.ERROR_IMPLEMENT, "not implemented", callback); 
	}
	
	@Override
	public void stopDevice(String devid, IAsyncResult callback) {
		CommonTool.triggerResult(Constant.ERROR_IMPLEMENT, "not implemented", callback); 
	}
	

	@Override
	public void startSearchDevice(IAsyncResult callback) { CommonTool.triggerResult(Constant.ERROR_IMPLEMENT, "not implemented", callback); }
	
	@Override
	public void stopSearchDevice(IAsyncResult callback) { CommonTool.triggerResult(Constant.ERROR_IMPLEMENT, "not implemented", callback); }
	
	@Override
	public long getDeviceCount() { 	return _allDevices.size(); }

	/**
	 * Appends to allItems without clearing it. With no restriction from MonitorManager.onlyDevice,
	 * every cached device is added as is, multi-camera devices as their parent. Otherwise SN1.2
	 * adds channel 2 of SN1 if found, and SN1 alone adds its channel cameras, or SN1 itself when
	 * it has none.
	 */
	@Override
	public void getDevices(List<MonitorCamera> allItems)
	{
		MonitorCamera camera;
		MonitorDevice parent;
		String devid = MonitorManager.onlyDevice();
		if (devid == null || devid.length() < 1) {
			allItems.addAll(_allDevices.values());
			return;
		}

		// "serial.channel" selects a single channel of a device
		int pos = devid.indexOf('.');
		if (pos < 0)
			 parent = _allDevices.get(devid);
		else parent = _allDevices.get(devid.substring(0, pos));
		if (parent == null) return;
		
		if (pos > 0) {
			int channel = Integer.parseInt(devid.substring(pos+1));
			camera = parent.findByChannel(channel);
			if (camera != null) allItems.add(camera);
		} else if (parent.items != null) {
			allItems.addAll(parent.items);
		} else {
			allItems.add(parent);
		}
	}
	
	/**
	 * With a restriction set, only that exact string is looked up; a serial.channel restriction
	 * never equals a bare serial, so it yields null.
	 */
	@Override
	public MonitorDevice findDevice(String devid) { 
		String onlyDev = MonitorManager.onlyDevice();
		if (onlyDev != null && !onlyDev.equals(devid))
			return null;
		return _allDevices.get(devid);
	}
	
	/**
	 * Converts each recording the SDK returns for the camera's channel and time range into a
	 * MonitorRecord holding its start time and length in seconds.
	 */
	@Override
	public void searchRecords(final MonitorCamera camera, final Calendar startTime, final Calendar endTime, final IAsyncResult callback)
	{
		_taskService.execute(new Runnable() {
			public void run() {
				try {
					List<MonitorRecord> fileList = new ArrayList<MonitorRecord>();
					List<EZDeviceRecordFile> allFiles = EZOpenSDK.getInstance().searchRecordFileFromDevice(camera.devid, 
							camera.channel, startTime, endTime);
					for (EZDeviceRecordFile file : allFiles) {
						MonitorRecord item = new MonitorRecord();
						item.startTime = file.getStartTime();
						// The millisecond difference is cast to int before the division by 1000,
						// so a 90,500 ms file gives 90.
						item.length = (int)(file.getStopTime().getTimeInMillis() - item.startTime.getTimeInMillis()) / 1000;
						fileList.add(item);
					}
					CommonTool.triggerResult(0, fileList, callback);
				} catch (Exception ex) {
					CommonTool.triggerResult(Constant.ERROR_EXCEPTION, ex.getMessage(), callback);
				}
			}
		});
	}

	/**
	 * Sends direction unchanged with a fixed speed of 1 on the camera's channel.
	 */
	@Override
	public void ptzStart(final MonitorCamera device, final int direction, final IAsyncResult callback)
	{
		CommonTool.log(Log.DEBUG, "MonitorManager.ptzStart: " + device.devid);
		_taskService.execute(new Runnable() {
			public void run() {
				try {
					StringBuilder sb = new StringBuilder(256);
					sb.append("accessToken=").append(_accessToken.getAccessToken());
					sb.append("&deviceSerial=").append(device.devid);
					sb.append("&channelNo=").append(device.channel);
					sb.append("&direction=").append(direction);
					sb.append("&speed=").append(1);
					
					JSONObject json = httpRequest(sb.toString(), "lapp/device/ptz/start");
					// API code 60000 maps to ERROR_IMPLEMENT, the same result the not-implemented
					// methods return; 60001 maps to ERROR_ACCESS; any other failure maps to
					// ERROR_FAILURE.
					int code = json.getInt("code");
					if (code == 200) {
						CommonTool.triggerResult(0, true, callback);
					} else {
						int ret;
						if (code == 60000)
							 ret = Constant.ERROR_IMPLEMENT;
						else if (code == 60001) 
							 ret = Constant.ERROR_ACCESS;
						else ret = Constant.ERROR_FAILURE;
						CommonTool.triggerResult(ret, json.getString("msg"), callback);
					}
				} catch (Exception ex) {
					CommonTool.triggerResult(Constant.ERROR_EXCEPTION, ex.getMessage(), callback);
				}
			}
		});
	}
	
	/**
	 * Uses the same error-code mapping as ptzStart.
	 */
	@Override
	public void ptzStop(final MonitorCamera device, final IAsyncResult callback)
	{
		CommonTool.log(Log.DEBUG, "MonitorManager.ptzStop: " + device.devid);
		_taskService.execute(new Runnable() {
			public void run() {
				try {
					StringBuilder sb = new StringBuilder(256);
					sb.append("accessToken=").append(_accessToken.getAccessToken());
					sb.append("&deviceSerial=").append(device.devid);
					sb.append("&channelNo=").append(device.channel);
					
					JSONObject json = httpRequest(sb.toString(), "lapp/device/ptz/stop");
					int code = json.getInt("code");
					if (code == 200) {
						CommonTool.triggerResult(0, true, callback);
					} else {
						int ret;
						if (code == 60000)
							 ret = Constant.ERROR_IMPLEMENT;
						else if (code == 60001) 
							 ret = Constant.ERROR_ACCESS;
						else ret = Constant.ERROR_FAILURE;
						CommonTool.triggerResult(ret, json.getString("msg"), callback);
					}
				} catch (Exception ex) {
					CommonTool.triggerResult(Constant.ERROR_EXCEPTION, ex.getMessage(), callback);
				}			
			}
		});		
	}
	
	/**
	 * command is passed through unchanged. Here every non-200 code maps to ERROR_FAILURE, with
	 * none of the special cases ptzStart uses.
	 */
	@Override
	public void ptzMirror(final MonitorCamera device, final int command, final IAsyncResult callback)
	{
		CommonTool.log(Log.DEBUG, "MonitorManager.ptzMirror: " + device.devid);
		_taskService.execute(new Runnable() {
			public void run() {
				try {
					StringBuilder sb = new StringBuilder(256);
					sb.append("accessToken=").append(_accessToken.getAccessToken());
					sb.append("&deviceSerial=").append(device.devid);
					sb.append("&channelNo=").append(device.channel);
					sb.append("&command=").append(command);
					
					JSONObject json = httpRequest(sb.toString(), "lapp/device/ptz/mirror");
					if (json.getInt("code") == 200) {
						CommonTool.triggerResult(0, true, callback);
					} else {
						CommonTool.triggerResult(Constant.ERROR_FAILURE, json.getString("msg"), callback);
					}
				} catch (Exception ex) {
					CommonTool.triggerResult(Constant.ERROR_EXCEPTION, ex.getMessage(), callback);
				}			
			}
		});		
	}
	
	/**
	 * On success the callback gets the new preset's index from data.index; presetMove and
	 * presetClear take that index.
	 */
	@Override
	public void presetAdd(final MonitorCamera device, final IAsyncResult callback)
	{
		CommonTool.log(Log.DEBUG, "MonitorManager.presetAdd: " + device.devid);
		_taskService.execute(new Runnable() {
			public void run() {
				try {
					StringBuilder sb = new StringBuilder(256);
					sb.append("accessToken=").append(_accessToken.getAccessToken());
					sb.append("&deviceSerial=").append(device.devid);
					sb.append("&channelNo=").append(device.channel);
					
					JSONObject json = httpRequest(sb.toString(), "lapp/device/preset/add");
					if (json.getInt("code") == 200) {
						int index = json.getJSONObject("data").getInt("index");
						CommonTool.triggerResult(0, index, callback);
					} else {
						CommonTool.triggerResult(Constant.ERROR_FAILURE, json.getString("msg"), callback);
					}
				} catch (Exception ex) {
					CommonTool.triggerResult(Constant.ERROR_EXCEPTION, ex.getMessage(), callback);
				}			
			}
		});		
	}
	
	@Override
	public void presetMove(final MonitorCamera device, final int index, final IAsyncResult callback)
	{
		CommonTool.log(Log.DEBUG, "MonitorManager.presetMove: " + device.devid);
		_taskService.execute(new Runnable() {
			public void run() {
				try {
					StringBuilder sb = new StringBuilder(256);
					sb.append("accessToken=").append(_accessToken.getAccessToken());
					sb.append("&deviceSerial=").append(device.devid);
					sb.append("&channelNo=").append(device.channel);
					sb.append("&index=").append(index);
					
					JSONObject json = httpRequest(sb.toString(), "lapp/device/preset/move");
					if (json.getInt("code") == 200) {
						CommonTool.triggerResult(0, true, callback);
					} else {
						CommonTool.triggerResult(Constant.ERROR_FAILURE, json.getString("msg"), callback);
					}
				} catch (Exception ex) {
					CommonTool.triggerResult(Constant.ERROR_EXCEPTION, ex.getMessage(), callback);
				}			
			}
		});		
	}
	
	@Override
	public void presetClear(final MonitorCamera device, final int index, final IAsyncResult callback)
	{
		CommonTool.log(Log.DEBUG, "MonitorManager.presetClear: " + device.devid);
		_taskService.execute(new Runnable() {
			public void run() {
				try {
					StringBuilder sb = new StringBuilder(256);
					sb.append("accessToken=").append(_accessToken.getAccessToken());
					sb.append("&deviceSerial=").append(device.devid);
					sb.append("&channelNo=").append(device.channel);
					sb.append("&index=").append(index);
					
					JSONObject json = httpRequest(sb.toString(), "lapp/device/preset/clear");
					if (json.getInt("code") == 200) {
						CommonTool.triggerResult(0, true, callback);
					} else {
						CommonTool.triggerResult(Constant.ERROR_FAILURE, json.getString("msg"), callback);
					}
				} catch (Exception ex) {
					CommonTool.triggerResult(Constant.ERROR_EXCEPTION, ex.getMessage(), callback);
				}			
			}
		});		
	}
	
	/**
	 * Passes the enable flag to the callback as a Boolean and also stores it on the cached device.
	 */
	@Override
	public void getSwitchStatus(final String device, final IAsyncResult callback)
	{
		CommonTool.log(Log.DEBUG, "MonitorManager.getSwitchStatus: " + device);
		_taskService.execute(new Runnable() {
			public void run() {
				try {
					StringBuilder sb = new StringBuilder(256);
					sb.append("accessToken=").append(_accessToken.getAccessToken());
					sb.append("&deviceSerial=").append(device);
					
					JSONObject json = httpRequest(sb.toString(), "lapp/device/scene/switch/status");
					if (json.getInt("code") == 200) {
						JSONObject data = json.getJSONObject("data");
						// The device must be cached; otherwise current is null and the call ends
						// with ERROR_EXCEPTION instead of the status.
						MonitorDevice current = _allDevices.get(device);
						current.switchOn = data.getInt("enable") == 1;
						CommonTool.triggerResult(0, data.getInt("enable") == 1, callback);
					} else {
						CommonTool.triggerResult(Constant.ERROR_FAILURE, json.getString("msg"), callback);
					}
				} catch (Exception ex) {
					CommonTool.triggerResult(Constant.ERROR_EXCEPTION, ex.getMessage(), callback);
				}			
			}
		});		
	}
	
	/**
	 * switchOn is sent as 1 or 0. The cached switchOn is not changed here, so it stays stale until
	 * queryParams or getSwitchStatus reads it back.
	 */
	@Override
	public void setSwitchStatus(final String device, final boolean switchOn, final IAsyncResult callback)
	{
		CommonTool.log(Log.DEBUG, "MonitorManager.setSwitchStatus: " + device);
		_taskService.execute(new Runnable() {
			public void run() {
				try {
					StringBuilder sb = new StringBuilder(256);
					sb.append("accessToken=").append(_accessToken.getAccessToken());
					sb.append("&deviceSerial=").append(device);
					sb.append("&enable=").append(switchOn ? 1 : 0);
					JSONObject json = httpRequest(sb.toString(), "lapp/device/scene/switch/set");
					if (json.getInt("code") == 200) {
						CommonTool.triggerResult(0, true, callback);
					} else {
						CommonTool.triggerResult(Constant.ERROR_FAILURE, json.getString("msg"), callback);
					}
				} catch (Exception ex) {
					CommonTool.triggerResult(Constant.ERROR_EXCEPTION, ex.getMessage(), callback);
				}			
			}
		});		
	}
	
	/**
	 * Each call builds a new player; nothing is cached.
	 */
	@Override
	public ICameraPlayer createPlayer(MonitorCamera camera) { return new YingshiPlayer(camera); }

	@Override
	public ICameraPlayer createPlayer(URL playbackUrl) { return new YingshiPlayer(playbackUrl); }
	
	/**
	 * POSTs form as UTF-8 to BASE_URL plus uri and parses the JSON reply, synchronously on the
	 * calling thread. Fixed-length streaming sets Content-Length from the byte count, so exactly
	 * those bytes must be written. Network and JSON parsing errors propagate to the caller's catch
	 * block.
	 */
	private JSONObject httpRequest(String form, String uri) throws Exception {
		byte[] post = form.getBytes("utf-8");
		CommonTool.log(Log.DEBUG, "MonitorManager.httpRequest: (" + uri + ")");
		HttpsURLConnection conn = (HttpsURLConnection) new URL(BASE_URL + uri).openConnection();
		conn.setReadTimeout(6000);
		conn.setConnectTimeout(6000);
		conn.setUseCaches(false);
		conn.setDoInput(true);
		conn.setDoOutput(true);

		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "close");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		conn.setFixedLengthStreamingMode(post.length);
		OutputStream out = conn.getOutputStream();
		out.write(post);
		out.flush();
		out.close();

		int code = conn.getResponseCode();
		String result;
		// A non-200 HTTP status is turned into {"code":status} so callers' code checks fail
		// normally. Their later read of "msg" then throws and is reported as ERROR_EXCEPTION.
		if (code != 200)
			result = "{\"code\":"+code+"}";
		else {
			InputStream is = conn.getInputStream();
			result = CommonTool.readStream(is, "utf-8");
			is.close();
		}
		CommonTool.log(Log.INFO, result);
		return new JSONObject(result);
	}
	
	/**
	 * Called by EventBus because the constructor registered this instance. Only DESTROY releases
	 * the SDK; other states are ignored.
	 */
	@EventBus.Subscriber
	private void onStatusChanged(AppStatus status)
	{
		if (status == AppStatus.DESTROY) {
			EZOpenSDK.finiLib();
		}
	}
	
	/**
	 * Any status other than OFFLINE makes the SDK refresh its network state.
	 */
	@EventBus.Subscriber
	private void onNetworkChanged(NetworkStatus status)
	{
		if (status != NetworkStatus.OFFLINE) {
			EzvizAPI.getInstance().refreshNetwork();
		}
	}
	
	@Override
	public void scanDeviceWifi(String devid, IAsyncResult callback) { CommonTool.triggerResult(Constant.ERROR_IMPLEMENT, "not implemented", callback); }
	@Override
	public void setUserParams(String device, UserBean params, IAsyncResult callback) { CommonTool.triggerResult(Constant.ERROR_IMPLEMENT, "not implemented", callback); }
	@Override
	public void setWifiParams(String device, WifiBean params, IAsyncResult callback) { CommonTool.triggerResult(Constant.ERROR_IMPLEMENT, "not implemented", callback); }
	@Override
	public void setTimeParams(String device, TimeBean params, IAsyncResult callback) { CommonTool.triggerResult(Constant.ERROR_IMPLEMENT, "not implemented", callback); }
	@Override
	public void setFtpParams(String device, FtpBean params, IAsyncResult callback) { CommonTool.triggerResult(Constant.ERROR_IMPLEMENT, "not implemented", callback); }
	@Override
	public void setMailParams(String device, MailBean params, IAsyncResult callback) { CommonTool.triggerResult(Constant.ERROR_IMPLEMENT, "not implemented", callback); }
	@Override
	public void setAlarmParams(String device, AlarmBean params, IAsyncResult callback) { CommonTool.triggerResult(Constant.ERROR_IMPLEMENT, "not implemented", callback); }
}

/*
 * Connects a camera driver to a script interface and to the monitor screens. install creates the
 * one shared instance with its driver and registers it with PluginManager under the object id
 * "monitor". Scripts then reach execute with a function name and string arguments. Calls that need
 * the driver's answer hand it the response and return early; all others report a result
 * synchronously through onResult. Fragments get their device through getDeviceArgument and
 * putDeviceArgument, which store the device id in the fragment arguments and look it up again
 * through the driver.
 */
package cn.fensadex.monitor;

import android.content.Context;
import android.os.Bundle;

import cn.fensadex.common.BaseActivity;
import cn.fensadex.common.BaseFragment;
import cn.fensadex.common.CommonTool;
import cn.fensadex.common.IAsyncResult;
import cn.fensadex.common.IScriptable;
import cn.fensadex.common.PluginManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MonitorManager implements IScriptable {
    /**
     * Numeric codes for pan, tilt, zoom and focus commands, numbered 0 to 11.
     */
    public static final int PTZ_UP = 0;
    public static final int PTZ_DOWN = 1;
    public static final int PTZ_LEFT = 2;
    public static final int PTZ_RIGHT = 3;
    public static final int PTZ_LUP = 4;
    public static final int PTZ_LDOWN = 5;
    public static final int PTZ_RUP = 6;
    public static final int PTZ_RDOWN = 7;
    public static final int ZOOM_IN = 8;
    public static final int ZOOM_OUT = 9;
    public static final int FOCUS_NEAR = 10;
    public static final int FOCUS_FAR = 11;
    public static boolean enableConfig = false;

    /**
     * Stays null until install runs. driver(), onlyDevice() and onLogout() read it without a
     * check, so install must come first.
     */
    private static MonitorManager _shared = null;

    private ICameraDriver _driver;
    private String _onlyDevice;

    private MonitorManager() {
    }

    /**
     * Only the first call has any effect; later calls keep the first driver.
     */
    public static void install(ICameraDriver driver) {
        if (_shared == null) {
            _shared = new MonitorManager();
            _shared._driver = driver;
            PluginManager.shared().addPlugin(null, _shared);
        }
    }

    public static MonitorManager shared() {
        return _shared;
    }

    public static ICameraDriver driver() {
        return _shared._driver;
    }

    /**
     * When set, this device id replaces the rule that opens the add-device screen for an empty
     * list; see startMonitor.
     */
    public static String onlyDevice() {
        return _shared._onlyDevice;
    }

    public static void onLogout() {
        _shared._onlyDevice = null;
    }

    public void startMonitor(BaseActivity activity) {
        if (activity != null && _driver.isLogin()) {
            // The add-device screen opens only when no single device is pinned and the driver
            // reports zero devices. Otherwise the full list opens. Nothing opens without an
            // activity or a login.
            if (_onlyDevice == null && _driver.getDeviceCount() == 0L) {
                activity.showFragment(new AddFragment(), "addDevice");
            } else {
                activity.showFragment(new AllFragment(), "allDevice");
            }
        }
    }

    protected static MonitorDevice getDeviceArgument(BaseFragment fragment) {
        MonitorDevice device = null;
        Bundle arguments = fragment.getArguments();
        // Returns null if the fragment has no arguments, install has not run, or the "device" key
        // is missing. Otherwise it returns whatever the driver finds for that id, which may also
        // be null.
        if (arguments != null && _shared != null) {
            String value = arguments.getString("device");
            if (value != null) {
                device = _shared._driver.findDevice(value);
            }
        }
        return device;
    }

    protected static void putDeviceArgument(BaseFragment fragment, String deviceId) {
        Bundle bundle = new Bundle();
        bundle.putString("device", deviceId);
        fragment.setArguments(bundle);
    }

    /**
     * Uses the caller's context if it is a BaseActivity, then falls back to the app context under
     * the same test, and returns null if neither qualifies.
     */
    private BaseActivity getActivity(IAsyncResult webCore) {
        Context context = webCore.getActivity();
        if (!(context instanceof BaseActivity)) {
            context = CommonTool.appContext();
            if (!(context instanceof BaseActivity)) {
                return null;
            }
        }
        return (BaseActivity) context;
    }

    @Override
    public void execute(String[] params, IAsyncResult response) {
        // res starts as the string "void". Branches replace it with a boolean, a list, a JSON
        // object or the string "null". A missing argument instead overwrites params[0] with a
        // usage text and leaves res unchanged.
        Object res = "void";
        String func = params[0];
        // nums counts the arguments after the function name. For example, {"login","u","p"} gives
        // 2.
        int nums = params.length - 1;

        if (func.equals("start")) {
            if (!_driver.isLogin()) {
                res = false;
            } else {
                BaseActivity activity = getActivity(response);
                if (activity != null) {
                    startMonitor(activity);
                    res = true;
                } else {
                    res = false;
                }
            }
        } else if (func.equals("login")) {
            // With three or more arguments the third sets encrypted, true only for "true" or "1".
            // For example, {"login","u","p","1"} logs in encrypted. Two arguments log in
            // unencrypted, and one argument uses the single-secret form.
            if (nums > 2) {
                boolean encrypted = false;
                if (params[3].equals("true") || params[3].equals("1")) {
                    encrypted = true;
                }
                _driver.login(params[1], params[2], encrypted, response);
            } else if (nums > 1) {
                _driver.login(params[1], params[2], false, response);
            } else if (nums > 0) {
                _driver.login(params[1], response);
            } else {
                params[0] = "login(secret) or login(user, password, encrypted=false)";
            }
            // The driver answers through response itself, so returning here skips the onResult
            // below; without an argument the usage goes there instead.
            if (nums > 0)
                return;
        } else if (func.equals("logout")) {
            // The driver reports through response, so the shared onResult at the end is skipped.
            _driver.logout(response);
            return;
        } else if (func.equals("allDevices")) {
            List<MonitorCamera> items = new ArrayList<>();
            _driver.getDevices(items);
            res = items;
        } else if (func.equals("addDevice")) {
            if (nums > 0) {
                try {
                    // On success the driver answers through response. A malformed JSON argument is
                    // caught and reported as false.
                    JSONObject jsonInfo = new JSONObject(params[1]);
                    MonitorDevice deviceInfo = new MonitorDevice(jsonInfo);
                    _driver.addDevice(deviceInfo, response);
                    return;
                } catch (Exception e) {
                    res = false;
                }
            } else {
                params[0] = "addDevice(json)";
            }
        } else if (func.equals("removeDevice")) {
            if (nums > 0) {
                _driver.removeDevice(params[1], response);
                return;
            } else {
                params[0] = "removeDevice(deviceId)";
            }
        } else if (func.equals("getDevice")) {
            if (nums > 0) {
                MonitorDevice device = _driver.findDevice(params[1]);
                // An unknown device gives the string "null" rather than JSON null.
                res = (device == null ? "null" : device.toJSON());
            } else {
                params[0] = "getDevice(deviceId)";
            }
        } else if (func.equals("playRealtime")) {
            if (nums > 0) {
                if (_driver.isLogin()) {
                    // The three outcomes are told apart in the result: the string "null" for an
                    // unknown device, false when logged out or without an activity, and true once
                    // the screen is queued.
                    if (_driver.findDevice(params[1]) == null) {
                        res = "null";
                    } else {
                        BaseActivity activity = getActivity(response);
                        if (activity != null) {
                            int channel = 1;
                            if (nums > 1) {
                                channel = Integer.parseInt(params[2]);
                            }
                            // The screen is not shown here but in a task posted with zero delay.
                            // execute reports true before the fragment actually appears.
                            Runnable task = new MainRunnable(activity, func, params[1], channel);
                            CommonTool.postDelayed(task, 0L);
                            res = true;
                        } else {
                            res = false;
                        }
                    }
                } else {
                    res = false;
                }
            } else {
                params[0] = "playRealtime(deviceId, channel=1)";
            }
        } else if (func.equals("playHistory")) {
            if (nums > 0) {
                if (_driver.isLogin()) {
                    if (_driver.findDevice(params[1]) == null) {
                        res = "null";
                    } else {
                        BaseActivity activity = getActivity(response);
                        if (activity != null) {
                            int channel = 1;
                            if (nums > 1) {
                                channel = Integer.parseInt(params[2]);
                            }
                            Runnable task = new MainRunnable(activity, func, params[1], channel);
                            CommonTool.postDelayed(task, 0L);
                            res = true;
                        } else {
                            res = false;
                        }
                    }
                } else {
                    res = false;
                }
            } else {
                params[0] = "playHistory(deviceId, channel=1)";
            }
        } else if (func.equals("onlyDevice")) {
            if (nums > 0 && params[1].length() > 0) {
                String verify = null;
                // The strings "null" and "false" clear the pinned device; any other non-empty id
                // pins it. The optional second argument is a verify code handed to setOnlyDevice.
                if (params[1].equals("null") || params[1].equals("false")) {
                    params[1] = null;
                } else {
                    _onlyDevice = params[1];
                    if (nums > 1) { verify = params[2]; }
                }
                // The same path serves both cases. A cleared id arrives as null, so setPassword is
                // skipped. For example, {"onlyDevice","cam1","1234"} pins cam1 and calls
                // setPassword("cam1","1234").
                setOnlyDevice(params[1], verify);
                res = true;
            } else {
                params[0] = "onlyDevice(deviceId, verifyCode=null)";
            }
        } else {
            params[0] = func + " not found";
        }

        // The single synchronous reply for every branch that did not return early, always with
        // code 0.
        response.onResult(0, res);
    }

    public void setOnlyDevice(String deviceId, String verify) {
        this._onlyDevice = deviceId;
        if (deviceId != null && verify != null) {
            _driver.setPassword(deviceId, verify);
        }
    }

    @Override
    public String objectId() {
        return "monitor";
    }

    @Override
    public String allMethods() {
        // Space-separated names. This list needs to match the function names that execute handles.
        return "start login logout allDevices addDevice removeDevice getDevice onlyDevice playRealtime playHistory";
    }

    @Override
    public String allProperties() {
        return "";
    }


    /**
     * Carries the arguments of a play request until the posted task runs, then opens the live view
     * or the playback view for that device and channel.
     */
    private static class MainRunnable implements Runnable {

        private BaseActivity _context;
        private String _func;
        private String _device;
        private int _channel;

        public MainRunnable(BaseActivity context, String func, String device, int channel) {
            _context = context;
            _func = func;
            _device = device;
            _channel = channel;
        }

        @Override
        public void run() {
            if (_func.equals("playRealtime")) {
                _context.showFragment(new RealFragment(_device, _channel), "realDevice");
            } else if (_func.equals("playHistory")) {
                _context.showFragment(new PlayFragment(_device, _channel), "playDevice");
            }
        }
    }

}

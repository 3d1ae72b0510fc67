/*
 * Drives the plug-in end to end under Robolectric in two ways. The first is YSFeatureImpl.execute
 * with JSON arguments, as the page's script bridge calls it. The second is the IScriptable that
 * PluginManager keeps under "monitor". A synchronous answer is the string execute returns, while
 * an asynchronous call returns null and answers later through a script passed to the fake
 * webview's evalJS, which callback() waits for. Each test starts from Support.install() and a
 * fresh Activity, and most sign in first, since device calls answer false or "null" while signed
 * out.
 */
package cn.fensadex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import cn.fensadex.Support;
import cn.fensadex.Support.Result;
import cn.fensadex.common.BaseActivity;
import cn.fensadex.common.CommonTool;
import cn.fensadex.common.Constant;
import cn.fensadex.common.IScriptable;
import cn.fensadex.common.PluginManager;
import cn.fensadex.monitor.AllFragment;
import cn.fensadex.monitor.MonitorManager;
import cn.fensadex.monitor.PlayFragment;
import cn.fensadex.monitor.RealFragment;
import cn.fensadex.monitor.YingshiDriver;
import io.dcloud.YSFeatureImpl;
import io.dcloud.common.DHInterface.IWebview;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The plug-in's calls as the runtime relays them, and the "monitor" script object as
 * PluginManager hands it out.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    private Application app;
    private Activity page;
    private final YSFeatureImpl feature = new YSFeatureImpl();
    /**
     * Every script the plug-in evaluates, in order; callback() finds the answer to a call by the
     * index this list had before the call.
     */
    private final List<String> scripts = new ArrayList<String>();
    /**
     * The plug-in's activity and context are the test's page, so activities it starts are found
     * with shadowOf(page), and evalJS only records the script without running it.
     */
    private final IWebview webview = new IWebview() {
        public Activity getActivity() { return page; }
        public Context getContext() { return page; }
        public void evalJS(String script) { scripts.add(script); }
    };

    @Before
    public void setUp() throws Exception {
        // install() must run first: the tests compare its Application with
        // CommonTool.appContext(), and after it the monitor object and its YingshiDriver exist.
        app = Support.install();
        page = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private String js(String method, Object... args) throws Exception {
        // Each argument becomes one item of the JSON array, in order; js("getDevice", "C20000002",
        // "3") sends ["C20000002","3"]. List.of rejects null elements, so no argument may be null.
        return feature.execute(webview, method, new JSONArray(List.of(args)));
    }

    /** Calls method and waits for its callback's script. */
    private String callback(String method, Object... args) throws Exception {
        // The size is taken before the call so that only scripts this call produces are looked at;
        // if it produces several, only the first is returned.
        int before = scripts.size();
        // A null return marks the call as asynchronous, its answer being the script evaluated
        // later.
        assertEquals(null, js(method, args));
        Support.await(() -> scripts.size() > before);
        return scripts.get(before);
    }

    private void signIn() throws Exception {
        // The callback script names the id "cb" and carries status 1 with message "true"; any
        // other answer fails the calling test.
        assertTrue(callback("login", "cb").contains("\"cb\", {\"status\":1,\"message\":\"true\""));
    }

    private IScriptable monitor() {
        return PluginManager.shared().objectForKey("monitor");
    }

    /**
     * The caller's params array is passed on as it is, so the caller sees any entry that execute
     * rewrites, as the usage test relies on.
     */
    private Result monitor(Activity activity, String... params) {
        Result result = new Result(activity);
        monitor().execute(params, result);
        return result.get();
    }

    private BaseActivity screen() {
        // A fresh BaseActivity for calls whose results are shown inside a given screen instead of
        // in a newly started one.
        return Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    // ---------------------------------------------------------------- plug-in calls

    @Test
    public void onStartInstallsTheMonitorWithAYingshiDriver() {
        assertSame(MonitorManager.shared(), monitor());
        assertTrue(MonitorManager.driver() instanceof YingshiDriver);
        assertSame(app, CommonTool.appContext());
    }

    @Test
    public void loginCallsBackOkAfterLoadingTheDevices() throws Exception {
        signIn();
        assertEquals(3, MonitorManager.driver().getDeviceCount());
    }

    @Test
    public void aRefusedLoginCallsBackTheCloudsReply() throws Exception {
        // The driver is replaced by one with a different app key, so the cloud refuses the sign-in
        // and its reply, code 10030, reaches the callback with status 2.
        Support.uninstall();
        MonitorManager.install(new YingshiDriver(app, "ANOTHER_APP_KEY"));
        String script = callback("login", "cb");
        assertTrue(script, script.contains("{\"status\":2,\"message\":{\"code\":\"10030\""));
    }

    @Test
    public void logoutCallsBackAndSignsOut() throws Exception {
        signIn();
        assertTrue(callback("logout", "out").contains("\"out\", {\"status\":1"));
        assertFalse(MonitorManager.driver().isLogin());
        // Once signed out, allDevices gives "false" again, as it does before any sign-in.
        assertEquals("false", js("allDevices"));
    }

    @Test
    public void allDevicesListsTheCamerasOrFalseWhenSignedOut() throws Exception {
        assertEquals("false", js("allDevices"));
        signIn();
        JSONArray all = new JSONArray(js("allDevices"));
        assertEquals(3, all.length());
        for (int i = 0; i < 3; i++) {
            JSONObject item = all.getJSONObject(i);
            // Only C20000002 is checked for channels; its items array holds three.
            if (item.getString("devid").equals("C20000002"))
                assertEquals(3, item.getJSONArray("items").length());
        }
    }

    @Test
    public void getDeviceGivesADeviceOrOneChannel() throws Exception {
        signIn();
        assertEquals("3 Garage", new JSONObject(js("getDevice", "C30000003")).getString("display"));
        // With a channel argument the display of that channel is given; C20000002 has no channel
        // 4, so the next call gives false.
        assertEquals("Office", new JSONObject(js("getDevice", "C20000002", "3")).getString("display"));
        assertEquals("false", js("getDevice", "C20000002", "4"));
        assertEquals("false", js("getDevice", "NOPE"));
    }

    @Test
    public void onlyDeviceRestrictsTheList() throws Exception {
        signIn();
        // onlyDevice also stores its second argument as that device's password, as the last
        // assertion shows.
        assertEquals("true", js("onlyDevice", "C10000001", "ABCDEF"));
        JSONArray all = new JSONArray(js("allDevices"));
        assertEquals(1, all.length());
        assertEquals("C10000001", all.getJSONObject(0).getString("devid"));
        assertEquals("ABCDEF", MonitorManager.driver().getPassword("C10000001"));
    }

    @Test
    public void setPasswordStoresTheVerifyCode() throws Exception {
        // Before sign-in setPassword answers false.
        assertEquals("false", js("setPassword", "C10000001", "ABCDEF"));
        signIn();
        assertEquals("true", js("setPassword", "C10000001", "ABCDEF"));
        assertEquals("ABCDEF", MonitorManager.driver().getPassword("C10000001"));
    }

    @Test
    public void playRealtimeOpensTheLiveView() throws Exception {
        signIn();
        // The call answers true at once; the started activity is looked for only after
        // Support.settle().
        assertEquals("true", js("playRealtime", "C20000002", "2"));
        Support.settle();
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), started.getComponent().getClassName());
        // The started intent is replayed into a new BaseActivity to see which fragment it opens.
        BaseActivity screen = Robolectric.buildActivity(BaseActivity.class, started).setup().get();
        assertTrue(screen.activeFragment() instanceof RealFragment);
    }

    @Test
    public void playHistoryCallsBackAndOpensPlayback() throws Exception {
        signIn();
        // playHistory answers both through the callback id "h" and by starting an activity on the
        // page.
        assertTrue(callback("playHistory", "h", "C10000001").contains("\"h\", {\"status\":1,\"message\":\"true\""));
        Support.settle();
        Intent started = shadowOf(page).getNextStartedActivity();
        BaseActivity screen = Robolectric.buildActivity(BaseActivity.class, started).setup().get();
        assertTrue(screen.activeFragment() instanceof PlayFragment);
    }

    @Test
    public void imageBase64ReadsASavedCover() throws Exception {
        File cover = CommonTool.fileByName("Pictures/C10000001-1.jpg", false);
        try (FileOutputStream out = new FileOutputStream(cover)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        // The bytes 1, 2, 3 are 000000 010000 001000 000011 in six-bit groups, which Base64 writes
        // as AQID; the answer is a JSON string, hence the quotes. The full path under
        // Constant.BASE_FOLDER reads the same file, and a missing file gives an empty JSON string.
        assertEquals("\"AQID\"", js("imageBase64", "Pictures/C10000001-1.jpg"));
        assertEquals("\"AQID\"", js("imageBase64", new File(Constant.BASE_FOLDER, "Pictures/C10000001-1.jpg").getPath()));
        assertEquals("\"\"", js("imageBase64", "Pictures/none.jpg"));
    }

    // ---------------------------------------------------------------- the "monitor" object

    @Test
    public void startShowsTheDeviceListInTheOpenScreen() throws Exception {
        BaseActivity screen = screen();
        // While signed out, start gives false; after sign-in the device list is shown in the
        // screen passed through Result.
        assertEquals(false, monitor(screen, "start").value);
        signIn();
        assertEquals(true, monitor(screen, "start").value);
        assertTrue(screen.activeFragment() instanceof AllFragment);
    }

    @Test
    public void loginWithTheSecretSignsIn() {
        assertEquals(true, monitor(page, "login", Support.SECRET).value);
        assertEquals(3, MonitorManager.driver().getDeviceCount());
    }

    @Test
    public void loginWithUserAndPasswordSignsIn() {
        assertEquals(0, monitor(page, "login", "demo@example.com", "demo1234").code);
        assertTrue(MonitorManager.driver().isLogin());
        monitor(page, "logout");
        // The fourth argument "0" is the encrypted flag named in the usage text; a wrong password
        // gives Constant.ERROR_FAILURE instead of code 0. The logout first makes this login start
        // signed out.
        assertEquals(Constant.ERROR_FAILURE, monitor(page, "login", "demo@example.com", "nope", "0").code);
    }

    @Test
    public void logoutSignsOut() throws Exception {
        signIn();
        assertEquals(true, monitor(page, "logout").value);
        assertFalse(MonitorManager.driver().isLogin());
    }

    @Test
    public void allDevicesGivesTheCameras() throws Exception {
        signIn();
        assertEquals(3, ((List<?>) monitor(page, "allDevices").value).size());
    }

    @Test
    public void addDeviceAndRemoveDevice() throws Exception {
        signIn();
        // The verify code is stored before addDevice, which takes the device as JSON and answers
        // with its devid. Text that is not JSON gives false, and the count of 3 after the removal
        // shows that it added nothing.
        MonitorManager.driver().setPassword("C40000004", "GARDEN");
        assertEquals("C40000004", monitor(page, "addDevice", "{\"devid\":\"C40000004\",\"display\":\"Garden\"}").value);
        assertEquals(4, MonitorManager.driver().getDeviceCount());
        assertEquals(false, monitor(page, "addDevice", "not json").value);
        assertEquals(true, monitor(page, "removeDevice", "C40000004").value);
        assertEquals(3, MonitorManager.driver().getDeviceCount());
    }

    @Test
    public void getDeviceGivesJsonOrNull() throws Exception {
        signIn();
        assertEquals("2 Warehouse", ((JSONObject) monitor(page, "getDevice", "C20000002").value).getString("display"));
        // An unknown device gives the string "null", not a Java null.
        assertEquals("null", monitor(page, "getDevice", "NOPE").value);
    }

    @Test
    public void playRealtimeAndPlayHistoryShowTheirScreens() throws Exception {
        signIn();
        BaseActivity screen = screen();
        // In an open screen these calls replace its fragment rather than starting an activity;
        // each fragment is checked after Support.settle().
        assertEquals(true, monitor(screen, "playRealtime", "C20000002", "3").value);
        Support.settle();
        assertTrue(screen.activeFragment() instanceof RealFragment);
        assertEquals(true, monitor(screen, "playHistory", "C10000001").value);
        Support.settle();
        assertTrue(screen.activeFragment() instanceof PlayFragment);
        assertEquals("null", monitor(screen, "playHistory", "NOPE").value);
    }

    @Test
    public void onlyDeviceSetsAndClearsTheRestriction() throws Exception {
        signIn();
        assertEquals(true, monitor(page, "onlyDevice", "C30000003", "GARAGE").value);
        assertEquals(1, ((List<?>) monitor(page, "allDevices").value).size());
        assertEquals("GARAGE", MonitorManager.driver().getPassword("C30000003"));
        // The string "null" as device id clears the restriction, so all three devices are listed
        // again.
        monitor(page, "onlyDevice", "null");
        assertEquals(3, ((List<?>) monitor(page, "allDevices").value).size());
    }

    @Test
    public void aMissingArgumentGivesTheUsageAndAnUnknownNameNotFound() {
        String[] missing = { "playRealtime" };
        // A call without its required arguments gives "void" and writes its usage into params[0];
        // an unknown name writes "<name> not found" there.
        assertEquals("void", monitor(page, missing).value);
        assertEquals("playRealtime(deviceId, channel=1)", missing[0]);
        String[] login = { "login" };
        assertEquals("void", monitor(page, login).value);
        assertEquals("login(secret) or login(user, password, encrypted=false)", login[0]);
        String[] unknown = { "fly" };
        monitor(page, unknown);
        assertEquals("fly not found", unknown[0]);
    }
}

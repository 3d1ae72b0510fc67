/*
 * Checks the camera driver returned by MonitorManager.driver(): sign-in by token and by account,
 * the bound device list, binding and unbinding, renaming, switch, upgrade, pan and tilt, presets,
 * capture, record search, logout and session restore. Each test starts from Support.install. Most
 * sign in through Support.login, which is expected to bind three devices: C10000001 with pan and
 * tilt, C20000002 with three channels, and C30000003 offline. The call helper turns the driver's
 * callback style into a direct return.
 */
package cn.fensadex.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.fensadex.Support;
import cn.fensadex.Support.Result;
import cn.fensadex.common.CommonTool;
import cn.fensadex.common.Constant;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * YingshiDriver, as MonitorManager.install joins it, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverTest {
    private Application app;
    private ICameraDriver driver;

    @Before
    public void setUp() throws Exception {
        // Keeps the application so tests can build a fresh YingshiDriver on the same app.
        app = Support.install();
        driver = MonitorManager.driver();
    }

    /**
     * Signs in first, because device lookups only return devices once the bound list has been
     * loaded.
     */
    private MonitorDevice signedIn(String serial) {
        Support.login();
        return driver.findDevice(serial);
    }

    /**
     * Hands a fresh Result to the request, then returns result.get(), so each assertion sees the
     * finished reply.
     */
    private Result call(java.util.function.Consumer<Result> request) {
        Result result = new Result();
        request.accept(result);
        return result.get();
    }

    @Test
    public void tokenSignInLoadsTheBoundDevices() {
        Support.login();
        assertTrue(driver.isLogin());
        assertEquals(3, driver.getDeviceCount());
        MonitorDevice nvr = driver.findDevice("C20000002");
        assertEquals("2 Warehouse", nvr.display);
        assertEquals(3, nvr.items.size());
        assertEquals("Aisle", nvr.findByChannel(2).display);
        assertEquals(MonitorCamera.Status.OFFLINE, driver.findDevice("C30000003").status);
        assertTrue(driver.findDevice("C10000001").supportPTZ);
    }

    @Test
    public void aWrongSecretIsRefusedWithTheCloudsReply() {
        Result result = call(r -> driver.login("not-the-secret", r));
        assertEquals(Constant.ERROR_FAILURE, result.code);
        // The refusal text must carry the cloud's error code so the cause can be told apart.
        assertTrue(result.value.toString().contains("10030"));
        assertFalse(driver.isLogin());
    }

    @Test
    public void webSignInGetsATokenWithPlainOrHashedPassword() {
        Result plain = call(r -> driver.login("demo@example.com", "demo1234", false, r));
        assertEquals(0, plain.code);
        assertEquals(3, driver.getDeviceCount());
        call(r -> driver.logout(r));
        assertFalse(driver.isLogin());
        // The hashed form passes the password's md5 with true, and it must be accepted just like
        // the plain password.
        Result hashed = call(r -> driver.login("demo@example.com", CommonTool.md5("demo1234"), true, r));
        assertEquals(0, hashed.code);
        assertTrue(driver.isLogin());
    }

    @Test
    public void webSignInRefusesAWrongPassword() {
        Result result = call(r -> driver.login("demo@example.com", "guess", false, r));
        assertEquals(Constant.ERROR_FAILURE, result.code);
        assertTrue(result.value.toString().contains("wrong account or password"));
        assertFalse(driver.isLogin());
    }

    @Test
    public void addDeviceNeedsTheStoredVerifyCodeAndRemoveUnbinds() {
        signedIn("C10000001");
        MonitorDevice garden = new MonitorDevice();
        garden.devid = "C40000004";
        // setPassword stores the device's verify code, and addDevice sends that stored code. A
        // wrong code is refused with a message naming the verify code.
        driver.setPassword("C40000004", "WRONG");
        Result refused = call(r -> driver.addDevice(garden, r));
        assertEquals(Constant.ERROR_FAILURE, refused.code);
        assertTrue(refused.value.toString().contains("verify code"));

        driver.setPassword("C40000004", "GARDEN");
        // A successful bind returns the new serial. After allDevice reloads the list, getDevices
        // holds four cameras.
        assertEquals("C40000004", call(r -> driver.addDevice(garden, r)).value);
        call(r -> driver.allDevice(r));
        List<MonitorCamera> all = new ArrayList<MonitorCamera>();
        driver.getDevices(all);
        assertEquals(4, all.size());

        assertEquals(true, call(r -> driver.removeDevice("C40000004", r)).value);
        assertEquals(null, driver.findDevice("C40000004"));
        // Unbinding a serial that is no longer bound returns false rather than failing.
        assertEquals(false, call(r -> driver.removeDevice("C40000004", r)).value);
    }

    @Test
    public void renameQueryAndSwitchReachTheCloud() {
        MonitorDevice door = signedIn("C10000001");
        assertEquals(0, call(r -> driver.renameDevice("C10000001", "1 Porch", r)).code);
        assertEquals("1 Porch", door.display);
        // The local name is overwritten on purpose, so queryParams must restore it from the
        // cloud's copy.
        door.display = "stale";
        assertEquals(0, call(r -> driver.queryParams("C10000001", r)).code);
        assertEquals("1 Porch", door.display);
        assertEquals(Boolean.TRUE, door.switchOn);
        // Puts the original name back.
        call(r -> driver.renameDevice("C10000001", "1 Front door", r));

        assertEquals(0, call(r -> driver.setSwitchStatus("C10000001", false, r)).code);
        assertEquals(false, call(r -> driver.getSwitchStatus("C10000001", r)).value);
        assertEquals(Boolean.FALSE, door.switchOn);
        call(r -> driver.setSwitchStatus("C10000001", true, r));
        assertEquals(true, call(r -> driver.getSwitchStatus("C10000001", r)).value);
        // C20000002 does not take a switch change, so it fails with ERROR_FAILURE.
        assertEquals(Constant.ERROR_FAILURE, call(r -> driver.setSwitchStatus("C20000002", true, r)).code);
    }

    @Test
    public void upgradeNeedsSupportAndAnOnlineDevice() {
        signedIn("C10000001");
        assertEquals(0, call(r -> driver.upgradeDevice("C10000001", r)).code);
        // C20000002 cannot be upgraded, and an unknown serial fails with a message that it does
        // not exist.
        assertEquals(Constant.ERROR_FAILURE, call(r -> driver.upgradeDevice("C20000002", r)).code);
        Result unknown = call(r -> driver.upgradeDevice("NOPE", r));
        assertEquals(Constant.ERROR_FAILURE, unknown.code);
        assertTrue(unknown.value.toString().contains("does not exist"));
    }

    @Test
    public void panTiltPresetsAndMirror() {
        MonitorDevice door = signedIn("C10000001");
        assertEquals(0, call(r -> driver.ptzStart(door, MonitorManager.PTZ_LEFT, r)).code);
        assertEquals(0, call(r -> driver.ptzStop(door, r)).code);
        int first = (Integer) call(r -> driver.presetAdd(door, r)).value;
        int second = (Integer) call(r -> driver.presetAdd(door, r)).value;
        // Each added preset takes the next number. A cleared preset can no longer be moved to.
        assertEquals(first + 1, second);
        assertEquals(0, call(r -> driver.presetMove(door, first, r)).code);
        assertEquals(0, call(r -> driver.presetClear(door, first, r)).code);
        assertEquals(Constant.ERROR_FAILURE, call(r -> driver.presetMove(door, first, r)).code);
        assertEquals(0, call(r -> driver.ptzMirror(door, ICameraDriver.MIRROR_CENTER, r)).code);

        MonitorDevice nvr = driver.findDevice("C20000002");
        Result fixed = call(r -> driver.ptzStart(nvr.findByChannel(1), MonitorManager.PTZ_UP, r));
        // The NVR's channel 1 has no pan and tilt, which is reported as ERROR_IMPLEMENT rather
        // than a plain failure.
        assertEquals(Constant.ERROR_IMPLEMENT, fixed.code);
    }

    @Test
    public void captureSavesTheCover() {
        MonitorDevice door = signedIn("C10000001");
        File cover = new File(Constant.BASE_FOLDER, door.getCoverName());
        // Deleting the cover first proves the capture wrote it.
        cover.delete();
        assertEquals(true, call(r -> driver.captureDevice("C10000001", 1, r)).value);
        assertTrue(cover.isFile());
        // Clearing the bitmap makes loadCover read the saved file, after which toJSON carries a
        // cover entry.
        door.bitmap = null;
        assertTrue(door.loadCover());
        assertNotNull(door.toJSON().optString("cover", null));
        // Capturing from the offline camera fails with ERROR_EXCEPTION.
        assertEquals(Constant.ERROR_EXCEPTION, call(r -> driver.captureDevice("C30000003", 1, r)).code);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void searchRecordsGivesTheRecordsOfAWindow() {
        MonitorDevice nvr = signedIn("C20000002");
        // The window runs from yesterday at 00:00 to 10:00. The single record starts at 06:00 and
        // lasts 4 * 3600 = 14400 seconds, ending exactly at the window's end.
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_MONTH, -1);
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        Calendar to = (Calendar) from.clone();
        to.set(Calendar.HOUR_OF_DAY, 10);
        List<MonitorRecord> records = (List<MonitorRecord>) call(r -> driver.searchRecords(nvr.findByChannel(2), from, to, r)).value;
        assertEquals(1, records.size());
        assertEquals(6, records.get(0).startTime.get(Calendar.HOUR_OF_DAY));
        assertEquals(4 * 3600, records.get(0).length);
    }

    @Test
    public void logoutEndsTheSessionAndCallsWithoutOneFail() {
        signedIn("C10000001");
        assertEquals(true, call(r -> driver.logout(r)).value);
        assertFalse(driver.isLogin());
        assertEquals(0, driver.getDeviceCount());
        // Without a session, calls fail with ERROR_EXCEPTION, and a new driver finds no session to
        // restore.
        assertEquals(Constant.ERROR_EXCEPTION, call(r -> driver.upgradeDevice("C10000001", r)).code);
        assertFalse(new YingshiDriver(app, Support.APP_KEY).isLogin());
    }

    @Test
    public void aNewDriverRestoresAnUnexpiredSession() {
        signedIn("C10000001");
        // A driver built after sign-in must pick up the stored, unexpired session and reload the
        // same three devices.
        YingshiDriver restored = new YingshiDriver(app, Support.APP_KEY);
        assertTrue(restored.isLogin());
        assertEquals(0, call(r -> restored.allDevice(r)).code);
        assertEquals(3, restored.getDeviceCount());
    }
}

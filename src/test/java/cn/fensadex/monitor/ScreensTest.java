/*
 * Tests the device list and the add form, each opened inside a BaseActivity through Support after
 * installing and logging in. The list tests check sorting, per-channel grids, covers, offline rows
 * and the routes to live view, playback, settings and the add form; the form tests check
 * validation, adding through the driver, the cloud's error text and filling the form from a
 * scanner plugin. Tests that add device C40000004 remove it in a finally block so that the other
 * tests see only the three fixture devices. tearDown resets the static config switch and removes
 * the scanner plugin from the shared PluginManager.
 */
package cn.fensadex.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.fensadex.Support;
import cn.fensadex.common.BaseActivity;
import cn.fensadex.common.CommonTool;
import cn.fensadex.common.Constant;
import cn.fensadex.common.IAsyncResult;
import cn.fensadex.common.IPluggable;
import cn.fensadex.common.PluginManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * The device list and the add form, opened in BaseActivity as the program opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Support.install hands back the Application, which the tests use to look up expected
        // error strings.
        app = Support.install();
        Support.login();
    }

    @After
    public void tearDown() throws Exception {
        // enableConfig is static and shared by every screen opened later, so a test that sets it
        // must not leave it on.
        MonitorManager.enableConfig = false;
        // Removes the scanner registered by aRegisteredScannerFillsTheSerialAndStoresTheCode
        // straight from PluginManager's private script map; the map lives on
        // PluginManager.shared(), so the plugin would otherwise stay for the next test.
        Field scripts = PluginManager.class.getDeclaredField("_scripts");
        scripts.setAccessible(true);
        ((java.util.Map<?, ?>) scripts.get(PluginManager.shared())).remove("scanCode");
    }

    /**
     * The list screen is the activity's active fragment right after Support.open.
     */
    private AllFragment list(BaseActivity activity) {
        return (AllFragment) activity.activeFragment();
    }

    private void tap(AllFragment fragment, int position) {
        ListView view = (ListView) fragment.getView();
        // Calls the list's item listener directly, with a null view and the position as id, so no
        // laid-out child is needed.
        view.getOnItemClickListener().onItemClick(view, null, position, position);
        Support.settle();
    }

    private View row(AllFragment fragment, int position) {
        ListView view = (ListView) fragment.getView();
        // Builds a fresh, unattached row from the adapter; changes made to it do not reach the
        // rows the ListView shows.
        return view.getAdapter().getView(position, null, view);
    }

    @Test
    public void deviceListSortsByLeadingNumberWithAGridForChannels() {
        AllFragment list = list(Support.open(new AllFragment()));
        // The fixture devices arrive in another order and are sorted by the number that leads each
        // display name.
        assertEquals("1 Front door", list._devices.get(0).display);
        assertEquals("2 Warehouse", list._devices.get(1).display);
        assertEquals("3 Garage", list._devices.get(2).display);
        // The second row is a grid because that device has several channels, one cell per camera.
        GridView grid = (GridView) row(list, 1);
        assertEquals(3, grid.getAdapter().getCount());

        // A refetch, as a capture result or refresh makes, re-sorts and rebinds the shown grid.
        list._devices.get(2).display = "12345678901 Garage";
        MonitorDevice warehouse = (MonitorDevice) list._devices.get(1);
        // The camera list is copied before rotating, so only this device's list changes; rotating
        // by 1 moves the last camera to the front.
        warehouse.items = new ArrayList<MonitorCamera>(warehouse.items);
        Collections.rotate(warehouse.items, 1);
        // The grid the ListView actually shows, kept to check that the refetch rebinds it instead
        // of replacing it.
        GridView shown = (GridView) ((ListView) list.getView()).getChildAt(1);
        list.onResult(0, true);
        Support.settle();
        assertEquals("12345678901 Garage", list._devices.get(2).display);
        assertSame(shown, ((ListView) list.getView()).getChildAt(1));
        // After the rebind the first cell shows the camera that the rotation moved to the front.
        assertEquals("Office", ((TextView) shown.getChildAt(0).findViewById(R.id.display)).getText().toString());
    }

    @Test
    public void deviceListCapturesAndShowsCovers() {
        // Deletes any saved cover of channel 1 of C10000001, so the list has to capture a new one
        // instead of loading a file.
        new File(Constant.BASE_FOLDER, "Pictures/C10000001-1.jpg").delete();
        AllFragment list = list(Support.open(new AllFragment()));
        MonitorCamera door = list._devices.get(0);
        Support.await(() -> door.bitmap != null);
        ImageView cover = row(list, 0).findViewById(R.id.cover);
        // The row must show the very bitmap the capture stored on the camera, not a copy.
        assertSame(door.bitmap, ((BitmapDrawable) cover.getDrawable()).getBitmap());
    }

    @Test
    public void anOfflineCameraShowsItsStatusAndToastsOnTap() {
        AllFragment list = list(Support.open(new AllFragment()));
        View garage = row(list, 2);
        assertEquals(View.VISIBLE, garage.findViewById(R.id.status).getVisibility());
        // An offline camera's row shows its status and hides the panel.
        assertEquals(View.GONE, garage.findViewById(R.id.panel).getVisibility());
        tap(list, 2);
        assertEquals(app.getString(R.string.err_device_offline), ShadowToast.getTextOfLatestToast());
        // Guards against a detached fragment so that a failed tap reports a mismatch rather than
        // throwing; the list must stay the active screen.
        assertSame(list, list.getActivity() == null ? null : ((BaseActivity) list.getActivity()).activeFragment());
    }

    @Test
    public void tappingAnOnlineCameraOpensTheLiveViewAndHistoryOpensPlayback() {
        BaseActivity activity = Support.open(new AllFragment());
        AllFragment list = list(activity);
        tap(list, 0);
        assertTrue(activity.activeFragment() instanceof RealFragment);
        // Back from the live view must return to the same list instance, not a new one.
        activity.onBackPressed();
        Support.settle();
        assertSame(list, activity.activeFragment());
        row(list, 0).findViewById(R.id.history).performClick();
        Support.settle();
        assertTrue(activity.activeFragment() instanceof PlayFragment);
        activity.onBackPressed();
        Support.settle();
        assertSame(list, activity.activeFragment());
        GridView grid = (GridView) row(list, 1);
        // Channel history opens from a grid cell too: the third camera of the multi-channel
        // device.
        View cell = grid.getAdapter().getView(2, null, grid);
        cell.findViewById(R.id.history).performClick();
        Support.settle();
        assertTrue(activity.activeFragment() instanceof PlayFragment);
    }

    @Test
    public void menuRefreshReloadsAndAddOpensTheForm() {
        BaseActivity activity = Support.open(new AllFragment());
        AllFragment list = list(activity);
        MonitorManager.driver().setPassword("C40000004", "GARDEN");
        MonitorDevice garden = new MonitorDevice();
        garden.devid = "C40000004";
        // Support.Result is subclassed so that its instance initializer can pass itself as the
        // callback; get() then gives the driver's result.
        new Support.Result() { { MonitorManager.driver().addDevice(garden, this); } }.get();
        try {
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
            // The menu refresh must refetch from the driver, so the new device shows up as a
            // fourth row after sorting.
            Support.await(() -> list._devices.size() == 4);
            assertEquals("4 Garden", list._devices.get(3).display);
        } finally {
            new Support.Result() { { MonitorManager.driver().removeDevice("C40000004", this); } }.get();
        }
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.add));
        Support.settle();
        assertTrue(activity.activeFragment() instanceof AddFragment);
    }

    @Test
    public void configShowsOnlyWhenEnabledAndOpensSettings() {
        AllFragment hidden = list(Support.open(new AllFragment()));
        // The first list is opened before enableConfig is set, so its rows hide the config button.
        assertEquals(View.GONE, row(hidden, 0).findViewById(R.id.config).getVisibility());
        MonitorManager.enableConfig = true;
        BaseActivity activity = Support.open(new AllFragment());
        View config = row(list(activity), 0).findViewById(R.id.config);
        assertEquals(View.VISIBLE, config.getVisibility());
        config.performClick();
        Support.settle();
        assertTrue(activity.activeFragment() instanceof EditFragment);
    }

    // ---------------------------------------------------------------- add form

    private void fill(BaseActivity activity, String device, String display, String verify) {
        View form = activity.activeFragment().getView();
        ((EditText) form.findViewById(R.id.device)).setText(device);
        ((EditText) form.findViewById(R.id.display)).setText(display);
        ((EditText) form.findViewById(R.id.verify)).setText(verify);
    }

    private void finish(BaseActivity activity) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.finish));
        Support.settle();
    }

    @Test
    public void addFormRefusesEmptyFields() {
        BaseActivity activity = Support.open(new AddFragment());
        finish(activity);
        assertEquals(app.getString(R.string.err_device_empty), ShadowToast.getTextOfLatestToast());
        // The serial is filled but the display name is a single space, so the check must trim it
        // and reject it as empty; the verify code is never reached.
        fill(activity, "C40000004", " ", "");
        finish(activity);
        assertEquals(app.getString(R.string.err_display_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.activeFragment() instanceof AddFragment);
    }

    @Test
    public void addFormAddsTheDeviceAndReturnsToTheList() {
        BaseActivity activity = Support.open(new AllFragment());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.add));
        Support.settle();
        fill(activity, "C40000004", "4 Garden", "GARDEN");
        finish(activity);
        try {
            // Adding runs asynchronously through the driver, so the test waits until it has the
            // device.
            Support.await(() -> MonitorManager.driver().findDevice("C40000004") != null);
            // The form hands the verify code to the driver as the device's password.
            assertEquals("GARDEN", MonitorManager.driver().getPassword("C40000004"));
            assertTrue(activity.activeFragment() instanceof AllFragment);
            AllFragment list = list(activity);
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
            Support.await(() -> list._devices.size() == 4);
        } finally {
            new Support.Result() { { MonitorManager.driver().removeDevice("C40000004", this); } }.get();
        }
    }

    @Test
    public void addFormShowsTheCloudsMessageForAWrongCode() {
        BaseActivity activity = Support.open(new AddFragment());
        fill(activity, "C40000004", "4 Garden", "WRONG");
        finish(activity);
        // The toast must carry the cloud's own error text, and the device must not have been
        // added.
        Support.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("verify code is wrong"));
        assertEquals(null, MonitorManager.driver().findDevice("C40000004"));
    }

    @Test
    public void aRegisteredScannerFillsTheSerialAndStoresTheCode() {
        BaseActivity plain = Support.open(new AddFragment());
        // Without a registered scanCode plugin the form hides its scan button.
        assertEquals(View.GONE, plain.activeFragment().getView().findViewById(R.id.qrscan).getVisibility());

        // The host's scanner: it starts its scan activity for a result through CommonTool.
        PluginManager.shared().addPlugin("scanCode", new IPluggable() {
            public void execute(String[] params, IAsyncResult response) {
                CommonTool.startActivityForResult(new Intent("scan"), Constant.REQ_SCAN_QRCODE, response);
            }
        });
        BaseActivity activity = Support.open(new AddFragment());
        View qrscan = activity.activeFragment().getView().findViewById(R.id.qrscan);
        assertEquals(View.VISIBLE, qrscan.getVisibility());
        qrscan.performClick();
        // The scan click must have started an activity for a result; its intent is the one the
        // result is delivered against.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotNull(scan);
        // The scanned text holds carriage-return separated parts; the test expects the second part
        // as the serial and the third as the verify code.
        Intent data = new Intent().putExtra("result", "{\"text\":\"\\rC40000004\\rGARDEN\\rCS-C8C\"}");
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, data);
        Support.settle();
        EditText device = activity.activeFragment().getView().findViewById(R.id.device);
        assertEquals("C40000004", device.getText().toString());
        // The scanned code goes straight to the driver as the password; the form's verify field is
        // not what is checked.
        assertEquals("GARDEN", MonitorManager.driver().getPassword("C40000004"));
    }
}

/*
 * Tests the settings screens of a device, opened in a BaseActivity with EditFragment for C10000001
 * underneath, the way the settings list opens them. The helpers find the screen's ListView, read
 * its adapter items, tap rows by item value, answer text dialogs and finish a screen through the
 * menu. door is the driver's own MonitorDevice for C10000001, so the tests set its setting beans
 * before opening a screen and read them back after taps and picks. Tests that change the device
 * through the driver undo it, and tearDown turns the static config switch off.
 */
package cn.fensadex.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.fensadex.Support;
import cn.fensadex.common.BaseActivity;
import cn.fensadex.common.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screens, opened for a device as the settings list opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private BaseActivity activity;
    private MonitorDevice door;

    @Before
    public void setUp() throws Exception {
        Support.install();
        Support.login();
        // The driver's object for the fixture device; screens write to its beans, so assertions
        // read the same object.
        door = MonitorManager.driver().findDevice("C10000001");
    }

    @After
    public void tearDown() {
        MonitorManager.enableConfig = false;
    }

    private ListView list() {
        View view = activity.activeFragment().getView();
        // Screens whose root is not a ListView hold the list as the second child of their root
        // group; this holds only for the layouts these tests open.
        return view instanceof ListView ? (ListView) view : (ListView) ((ViewGroup) view).getChildAt(1);
    }

    /**
     * Adapter items are the list's row keys, mostly string resource ids boxed as Integer, so tap()
     * can look a row up by resource id.
     */
    private List<Object> items() {
        List<Object> items = new ArrayList<Object>();
        Adapter adapter = list().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            items.add(adapter.getItem(i));
        return items;
    }

    private View row(int position) {
        ListView list = list();
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * indexOf compares with equals, so a boxed resource id finds its row; an item not in the list
     * gives -1 and the click goes to an invalid position.
     */
    private void tap(Object item) {
        ListView list = list();
        int position = items().indexOf(item);
        list.performItemClick(row(position), position, position);
        Support.settle();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types text into the open dialog and presses OK. */
    private void answer(String text) {
        AlertDialog dialog = dialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Support.settle();
    }

    private void finish(BaseFragment screen) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.finish));
        Support.settle();
        // Finishing a screen must remove it from the activity.
        assertFalse(screen.isAdded());
    }

    private BaseFragment show(BaseFragment fragment) {
        // The EditFragment underneath is the screen the settings return to; the tag "setting" is
        // how the screen is added.
        activity = Support.open(new EditFragment("C10000001"));
        activity.showFragment(fragment, "setting");
        Support.settle();
        return fragment;
    }

    // ---------------------------------------------------------------- the settings list

    @Test
    public void theSettingsListOffersTheDriversRows() {
        activity = Support.open(new EditFragment("C10000001"));
        // The rows and their order the driver offers for this device.
        assertEquals(List.of(R.string.conf_wifi, R.string.conf_warn, R.string.conf_status, R.string.conf_name,
                R.string.conf_remove), items());
        tap(R.string.conf_wifi);
        assertTrue(activity.activeFragment() instanceof WifiFragment);
        activity.onBackPressed();
        Support.settle();
        tap(R.string.conf_warn);
        assertTrue(activity.activeFragment() instanceof AlarmFragment);
    }

    @Test
    public void theLedRowFlipsTheSwitch() {
        activity = Support.open(new EditFragment("C10000001"));
        // switchOn stays null until the device's switch state has been fetched, so the test waits
        // before reading it.
        Support.await(() -> door.switchOn != null);
        boolean before = door.switchOn;
        tap(R.string.conf_status);
        // Row 2 is the switch row, and its selected state must follow the new value.
        assertEquals(!before, row(2).findViewById(R.id.status).isSelected());
        Support.Result state = new Support.Result();
        MonitorManager.driver().getSwitchStatus("C10000001", state);
        assertEquals(!before, state.get().value);
        // Tapping again restores the switch, so the device keeps its state for other tests.
        tap(R.string.conf_status);
        assertEquals(before, new Support.Result() { { MonitorManager.driver().getSwitchStatus("C10000001", this); } }.get().value);
    }

    @Test
    public void theNameRowRenamesAndRefusesAnEmptyName() {
        activity = Support.open(new EditFragment("C10000001"));
        tap(R.string.conf_name);
        // A name of only spaces must be refused, leaving the display name unchanged.
        answer("  ");
        Support.settle();
        assertEquals("1 Front door", door.display);
        tap(R.string.conf_name);
        answer("1 Porch");
        Support.await(() -> "1 Porch".equals(door.display));
        assertEquals("1 Porch", ((TextView) row(3).findViewById(R.id.value)).getText().toString());
        // Renames the device back so that other tests still see "1 Front door".
        new Support.Result() { { MonitorManager.driver().renameDevice("C10000001", "1 Front door", this); } }.get();
    }

    @Test
    public void removeAsksThenRemovesAndGoesBackToTheList() {
        MonitorManager.driver().setPassword("C40000004", "GARDEN");
        MonitorDevice garden = new MonitorDevice();
        garden.devid = "C40000004";
        new Support.Result() { { MonitorManager.driver().addDevice(garden, this); } }.get();
        new Support.Result() { { MonitorManager.driver().allDevice(this); } }.get();
        // Config must be on before the list opens, because the setting only applies to screens
        // opened afterwards.
        MonitorManager.enableConfig = true;
        activity = Support.open(new AllFragment());
        AllFragment all = (AllFragment) activity.activeFragment();
        assertEquals(4, all._devices.size());
        activity.showFragment(new EditFragment("C40000004"), "editDevice");
        Support.settle();
        int remove = items().indexOf(R.string.conf_remove);
        ((ViewGroup) row(remove)).getChildAt(0).performClick();
        assertEquals(activity.getString(R.string.confirm_remove), shadowOf(dialog()).getMessage());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Removing runs through the driver asynchronously, so the test waits until the list is
        // active again.
        Support.await(() -> activity.activeFragment() == all);
        assertNull(MonitorManager.driver().findDevice("C40000004"));
        // The list returned to must drop the removed device itself, down from 4 to 3 rows.
        assertEquals(3, all._devices.size());
    }

    // ---------------------------------------------------------------- the settings screens

    @Test
    public void wifiShowsTheNetworkInUse() {
        door.wifiInfo.ssid = "Home";
        // The test expects security 4 to show as "WPA2(AES)" in the summary.
        door.wifiInfo.security = 4;
        show(new WifiFragment("C10000001"));
        assertEquals("Home", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        assertEquals("WPA2(AES)", ((TextView) row(0).findViewById(R.id.summary)).getText().toString());
        assertEquals(R.drawable.ic_menu_done, shadowOf(((android.widget.ImageView) row(0).findViewById(R.id.status)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void alarmTogglesAndPicksThenSaves() {
        AlarmFragment alarm = (AlarmFragment) show(new AlarmFragment("C10000001"));
        AlarmBean bean = door.alarmInfo;
        // Row 1 stays disabled until motion alarms are armed.
        assertFalse(list().getAdapter().isEnabled(1));
        tap(R.string.warn_motion);
        assertEquals(1, bean.motion_armed);
        assertTrue(list().getAdapter().isEnabled(1));
        tap(R.string.warn_sensitive);
        assertTrue(activity.activeFragment() instanceof AlarmFragment.SenseFragment);
        // Picking position 2 in the sensitivity list is expected to store 3 and to close the
        // picker, back to the alarm screen.
        list().performItemClick(null, 2, 2);
        Support.settle();
        assertEquals(3, bean.motion_sensitivity);
        assertSame(alarm, activity.activeFragment());
        tap(R.string.warn_preset);
        // The preset picker stores the position it is given, 5 for 5.
        list().performItemClick(null, 5, 5);
        Support.settle();
        assertEquals(5, bean.alarmpresetsit);
        finish(alarm);
    }

    /** Picks a row of the picker that the activity, made again, has restored under tag; gives its item. */
    private Object pickRestored(String tag, int position) {
        // The picker is looked up by its tag in the recreated activity, not kept from before,
        // because recreation replaces the fragment instance.
        ListView list = (ListView) activity.getFragmentManager().findFragmentByTag(tag).getView();
        Object item = list.getAdapter().getItem(position);
        list.performItemClick(null, position, position);
        Support.settle();
        return item;
    }

    @Test
    public void thePickersComeBackWhenTheActivityIsMadeAgain() {
        // The static start fragment is what the activity built by the controller opens as its
        // first screen.
        BaseActivity.startFragment = new EditFragment("C10000001");
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        activity = controller.get();
        activity.showFragment(new AlarmFragment("C10000001"), "alarm");
        Support.settle();
        tap(R.string.warn_sensitive);
        // Recreating with the sensitivity picker open must restore it, and a pick on the restored
        // picker must still reach the device's alarm bean.
        activity = controller.recreate().get();
        Support.settle();
        assertEquals(pickRestored("sense", 4), door.alarmInfo.motion_sensitivity);

        activity.showFragment(new TimeFragment("C10000001"), "time");
        Support.settle();
        tap(R.string.time_timezone);
        activity = controller.recreate().get();
        Support.settle();
        // The picked zone object itself must be stored on the device, and the picker must be gone
        // after the pick.
        assertSame(pickRestored("zone", 0), door.timeInfo.zone);
        assertNull(activity.getFragmentManager().findFragmentByTag("zone"));
    }

    @Test
    public void timeTakesNtpZoneAndThePhonesTime() {
        TimeFragment time = (TimeFragment) show(new TimeFragment("C10000001"));
        TimeBean bean = door.timeInfo;
        // Row 3 stays disabled until NTP is turned on.
        assertFalse(list().getAdapter().isEnabled(3));
        tap(R.string.time_autontp);
        assertTrue(bean.ntp_use);
        tap(R.string.time_ntpserver);
        // The first NTP server in the picker is expected to be "time.nist.gov".
        list().performItemClick(null, 0, 0);
        Support.settle();
        assertEquals("time.nist.gov", bean.ntp_svr);
        tap(R.string.time_timezone);
        list().performItemClick(null, 0, 0);
        Support.settle();
        assertSame(time, activity.activeFragment());
        int button = items().indexOf(R.string.time_usemobile);
        ((ViewGroup) row(button)).getChildAt(0).performClick();
        Support.settle();
        assertFalse(bean.ntp_use);
        assertNull(bean.ntp_svr);
        assertFalse(time.isAdded());
    }

    @Test
    public void ftpEditsFieldsAndRefusesEmptyInput() {
        FtpFragment ftp = (FtpFragment) show(new FtpFragment("C10000001"));
        tap(R.string.ftp_server);
        answer(" ");
        // A server of only spaces is refused and leaves the dialog open for another try.
        assertNull(door.ftpInfo.server);
        assertTrue("refused, the dialog stays", dialog().isShowing());
        tap(R.string.ftp_server);
        answer("ftp.example.com");
        assertEquals("ftp.example.com", door.ftpInfo.server);
        tap(R.string.ftp_port);
        answer("2121");
        assertEquals(2121, door.ftpInfo.port);
        assertFalse(dialog().isShowing());
        tap(R.string.ftp_port);
        // 3000000000 exceeds the int limit of 2147483647, so the port must stay 2121.
        answer("3000000000");
        assertEquals(2121, door.ftpInfo.port);
        tap(R.string.ftp_passive);
        assertTrue(door.ftpInfo.passive);
        finish(ftp);
    }

    @Test
    public void mailEditsFieldsAndTogglesSsl() {
        MailFragment mail = (MailFragment) show(new MailFragment("C10000001"));
        tap(R.string.mail_receiver2);
        // An empty answer leaves receiver2 null.
        answer("");
        assertNull(door.mailInfo.receiver2);
        tap(R.string.mail_receiver2);
        answer("guard@example.com");
        assertEquals("guard@example.com", door.mailInfo.receiver2);
        tap(R.string.mail_sslmode);
        assertTrue(door.mailInfo.sslmode);
        finish(mail);
    }

    @Test
    public void cardShowsTheStorageCard() {
        // 32L << 30 is 34,359,738,368 bytes, so the total row's summary must start with "34".
        door.cardInfo.total = 32L << 30;
        door.cardInfo.timer = 120;
        // The test expects status 0x11 to show the recording text.
        door.cardInfo.status = 0x11;
        show(new CardFragment("C10000001"));
        assertEquals("120", ((TextView) row(2).findViewById(R.id.summary)).getText().toString());
        assertEquals(activity.getString(cn.fensadex.common.R.string.card_recording),
                ((TextView) row(3).findViewById(R.id.summary)).getText().toString());
        assertTrue(((TextView) row(0).findViewById(R.id.summary)).getText().toString().startsWith("34"));
    }

    @Test
    public void userEditRenamesTheDevice() {
        // Given a device id, AddFragment opens as an edit form filled with the device's display
        // name.
        AddFragment edit = (AddFragment) show(new AddFragment("C10000001"));
        EditText display = edit.getView().findViewById(R.id.display);
        assertEquals("1 Front door", display.getText().toString());
        display.setText("1 Hall");
        finish(edit);
        assertEquals("1 Hall", door.display);
    }
}

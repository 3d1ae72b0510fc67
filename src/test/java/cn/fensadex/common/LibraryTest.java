/*
 * Exercises the shared helpers under Robolectric: event bus delivery, string and digest helpers,
 * audio recording and its dialog, the base activity's fragment stack, orientation, context,
 * broadcast and result handling, and the pull-to-refresh layout. Most tests call Support.install
 * first so the shared singletons start from a known state. Support.settle and Support.touch drive
 * queued work and touch input between steps. Several tests share the static EventBus.shared()
 * instance, so each one unregisters its listener before asserting, which keeps later posts out of
 * its list.
 */
package cn.fensadex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.fensadex.Support;
import cn.fensadex.monitor.AddFragment;
import cn.fensadex.monitor.AllFragment;
import cn.fensadex.monitor.EditFragment;
import cn.fensadex.monitor.RealFragment;
import cn.fensadex.woodcloud.wxapi.WXEntryActivity;
import cn.fensadex.woodcloud.wxapi.WXPayEntryActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Records what each handler receives. onStatus takes only AppStatus, onAny takes every event,
     * and notMarked lacks the Subscriber mark, so the bus must never call it.
     */
    static class Listener {
        List<Object> got = new ArrayList<Object>();
        @EventBus.Subscriber private void onStatus(AppStatus status) { got.add(status); }
        @EventBus.Subscriber private void onAny(Object event) { got.add("any"); }
        private void notMarked(AppStatus status) { got.add("unmarked"); }
    }

    @Test
    public void eventBusDeliversToMatchingSubscribersUntilUnregistered() {
        Listener listener = new Listener();
        EventBus.shared().register(listener);
        // Trace: RESUMED reaches onStatus and onAny, WIFI reaches only onAny, notMarked gets
        // nothing, and PAUSED arrives after unregister and is dropped. The list ends as RESUMED,
        // "any", "any".
        EventBus.shared().post(AppStatus.RESUMED);
        EventBus.shared().post(NetworkStatus.WIFI);
        EventBus.shared().unregister(listener);
        EventBus.shared().post(AppStatus.PAUSED);
        assertEquals(List.of(AppStatus.RESUMED, "any", "any"), sorted(listener.got));
    }

    /**
     * Sorts a copy by toString so the check does not depend on the order the bus calls a
     * listener's handlers in. Uppercase "RESUMED" sorts before lowercase "any", which gives the
     * expected order.
     */
    private static List<Object> sorted(List<Object> got) {
        List<Object> list = new ArrayList<Object>(got);
        list.sort((a, b) -> a.toString().compareTo(b.toString()));
        return list;
    }

    @Test
    public void stringToMapSplitsPairs() {
        // A pair without "=", here "flag", is expected to map to an empty string rather than be
        // skipped.
        Map<String, String> map = CommonTool.stringToMap("access_token=at.1&expires_in=604800&flag");
        assertEquals("at.1", map.get("access_token"));
        assertEquals("604800", map.get("expires_in"));
        assertEquals("", map.get("flag"));
    }

    @Test
    public void md5IsLowercaseHex() {
        // The digest is expected as 32 lowercase hex characters.
        assertEquals("5f933566e6a228758725650790720349", CommonTool.md5("password"));
    }

    // ---------------------------------------------------------------- AudioRecorder

    @Test
    public void aCancelledTakeIsDeletedAndAnAcceptedOneHandedOn() throws Exception {
        Support.install();
        AudioRecorder recorder = new AudioRecorder();
        Support.Result result = new Support.Result();
        recorder.setResultListener(result);
        // Before any take has been recorded, accepting reports false rather than a path.
        recorder.setResult(true);
        assertEquals(false, result.value);

        recorder.startRecord("take.aac");
        recorder.stopRecord();
        // The take's name is placed under the Pictures folder as a relative path.
        assertEquals("Pictures/take.aac", recorder.getResult());
        recorder.setResult(true);
        assertEquals("Pictures/take.aac", result.value);

        File take = CommonTool.fileByName(recorder.getResult(), false);
        // Passes whether the file is created now or already exists, so an earlier run's leftover
        // does not fail the test.
        assertTrue(take.createNewFile() || take.isFile());
        // Cancelling a kept take deletes its file and reports ERROR_FAILURE with the text
        // "canceled".
        recorder.setResult(false);
        assertEquals(Constant.ERROR_FAILURE, result.code);
        assertEquals("canceled", result.value);
        assertFalse(take.exists());
    }

    /** A recorder whose microphone is busy or whose stop fails, as a device's may. */
    @Implements(MediaRecorder.class)
    public static class BrokenRecorder extends ShadowMediaRecorder {
        /**
         * The flags are static, so they apply to every MediaRecorder shadow in the test and must
         * be reset afterwards.
         */
        static boolean micBusy, stopFails;

        @Implementation
        protected void setAudioSource(int source) {
            if (micBusy) throw new RuntimeException("setAudioSource failed.");
            super.setAudioSource(source);
        }

        @Implementation
        protected void stop() {
            if (stopFails) throw new RuntimeException("stop failed.");
            super.stop();
        }
    }

    @Test
    @Config(shadows = BrokenRecorder.class)
    public void aFailedStopOrABusyMicGivesNoTake() throws Exception {
        Support.install();
        AudioRecorder recorder = new AudioRecorder();
        try {
            recorder.startRecord("take.aac");
            BrokenRecorder.stopFails = true;
            recorder.stopRecord();
            // When stop throws, the recorder is expected to keep no result.
            assertNull(recorder.getResult());
            BrokenRecorder.micBusy = true;
            recorder.startRecord("again.aac");
            // When setAudioSource throws, starting fails and again leaves no result.
            assertNull(recorder.getResult());
        } finally {
            // Resets both flags even if an assertion fails, so the failure mode does not carry
            // over to later tests.
            BrokenRecorder.micBusy = BrokenRecorder.stopFails = false;
        }
        AndroidCodec codec = new AndroidCodec();
        // The audio type is expected to follow the output name's extension, here "amr".
        codec.setOutput("memo.amr");
        assertEquals("amr", codec.getAudioType());
    }

    /**
     * Opens the recordAudio plugin's dialog, holds the record button for the given time, then
     * confirms with ok and returns the finished result. Play becomes visible after release, and
     * the dialog must be closed once ok is clicked.
     */
    private Support.Result holdToRecord(Activity activity, long millis) throws Exception {
        Support.Result result = new Support.Result(activity);
        PluginManager.shared().getPluggable("recordAudio").execute(new String[] { "recordAudio", "memo.aac" }, result);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View record = dialog.findViewById(R.id.record);
        Support.touch(record, MotionEvent.ACTION_DOWN, 5, 5);
        // The codec times a take by the wall clock.
        Thread.sleep(millis);
        // Advances the main looper by the same span so callbacks posted during the hold run before
        // release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Support.touch(record, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.play).getVisibility());
        dialog.findViewById(R.id.ok).performClick();
        assertFalse(dialog.isShowing());
        return result.get();
    }

    @Test
    public void theRecordDialogKeepsATakeLongerThanASecond() throws Exception {
        Support.install();
        AudioRecorder.install();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A 1200 ms hold is kept and returns code 0 with the relative path. A 200 ms hold is under
        // a second and fails with ERROR_FAILURE.
        Support.Result kept = holdToRecord(activity, 1200);
        assertEquals(0, kept.code);
        assertEquals("Pictures/memo.aac", kept.value);
        Support.Result tooShort = holdToRecord(activity, 200);
        assertEquals(Constant.ERROR_FAILURE, tooShort.code);
    }

    // ---------------------------------------------------------------- BaseActivity

    @Test
    public void theScreenStackPushesPopsAndFinishesAtTheRoot() throws Exception {
        Support.install();
        Support.login();
        // The root screen titles the action bar "Cameras". A pushed edit screen shows "Settings: "
        // followed by its serial.
        BaseActivity activity = Support.open(new AllFragment());
        BaseFragment root = activity.activeFragment();
        assertEquals("Cameras", ((TextView) activity.getActionBar().getCustomView()).getText().toString());
        activity.showFragment(new EditFragment("C10000001"), "editDevice");
        Support.settle();
        assertTrue(activity.activeFragment() instanceof EditFragment);
        assertEquals("Settings: C10000001", ((TextView) activity.getActionBar().getCustomView()).getText().toString());
        // The first back press pops to the same root fragment instance and restores its title. The
        // second, with nothing left to pop, finishes the activity.
        activity.onBackPressed();
        Support.settle();
        assertSame(root, activity.activeFragment());
        assertEquals("Cameras", ((TextView) activity.getActionBar().getCustomView()).getText().toString());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startingAScreenOverTheStackMakesItTheActiveOne() throws Exception {
        Support.install();
        Support.login();
        BaseActivity activity = Support.open(new AllFragment());
        activity.showFragment(new EditFragment("C10000001"), "editDevice");
        Support.settle();
        AddFragment add = new AddFragment();
        // Starting a screen with true clears the back stack, so the edit screen pushed before is
        // gone and the count is 0.
        activity.startFragment(add, true);
        Support.settle();
        assertSame(add, activity.activeFragment());
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aSensorScreenLiftsTheLandscapeLockOfTheOneAboveIt() throws Exception {
        Support.install();
        Support.login();
        BaseActivity activity = Support.open(new AllFragment());
        // The root asks for sensor orientation while the live screen above it locks landscape.
        // Switching the qualifiers to land before going back models the device already turned, and
        // popping must hand the sensor request back to the root.
        activity.activeFragment().setOrientation(BaseFragment.ORIENTATION_SENSOR);
        activity.showFragment(new RealFragment("C10000001", 1), "realDevice");
        Support.settle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        activity.onBackPressed();
        Support.settle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
    }

    @Test
    public void anActivityThatEndsAfterTheOneItStartedLeavesItTheContext() throws Exception {
        Support.install();
        ActivityController<BaseActivity> first = Robolectric.buildActivity(BaseActivity.class).setup();
        BaseActivity second = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // The first activity is destroyed after the second has started, so the app context must
        // stay with the second rather than be cleared.
        first.pause().stop().destroy();
        assertSame(second, CommonTool.appContext());
    }

    @Test
    public void networkAndBatteryBroadcastsSetTheStatus() throws Exception {
        Support.install();
        Robolectric.buildActivity(BaseActivity.class).setup();
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The anonymous subclass adds a NetworkStatus handler, so the inherited onStatus and onAny
        // handlers stay registered as well.
        Listener listener = new Listener() {
            @EventBus.Subscriber private void onNetwork(NetworkStatus status) { got.add(status); }
        };
        EventBus.shared().register(listener);
        // A null active network is sent first so the later WIFI report is a real change of status.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Support.settle();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Support.settle();
        EventBus.shared().unregister(listener);
        assertEquals(NetworkStatus.WIFI, CommonTool.networkStatus);
        assertTrue(listener.got.contains(NetworkStatus.WIFI));

        // The battery level is scaled to a percentage: 37 of a scale of 50 gives 37 * 100 / 50 =
        // 74.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 37).putExtra("scale", 50));
        Support.settle();
        assertEquals(74, CommonTool.batteryLevel);
    }

    @Test
    public void activityResultsReachTheirRequest() throws Exception {
        Support.install();
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Support.Result picked = new Support.Result(activity);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        // Both requests use the same request code. Each result goes to the Result passed with the
        // latest request.
        CommonTool.startActivityForResult(pick, Constant.REQ_SELECT_FILE, picked);
        // A file URI's path, "/sdcard/a.jpg", is returned rather than the URI string.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.jpg")));
        assertEquals("/sdcard/a.jpg", picked.value);

        Support.Result cancelled = new Support.Result(activity);
        CommonTool.startActivityForResult(pick, Constant.REQ_SELECT_FILE, cancelled);
        // A cancelled pick with no data reports ERROR_FAILURE with the text "canceled".
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(Constant.ERROR_FAILURE, cancelled.code);
        assertEquals("canceled", cancelled.value);
    }

    @Test
    public void theWeChatCallbackActivitiesOpen() {
        // Both wxapi entry activities must survive setup without finishing themselves.
        assertFalse(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
        assertFalse(Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().isFinishing());
    }

    // ---------------------------------------------------------------- RefreshLayout

    @Test
    public void pullingTheListDownRefreshes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The list is the layout's only child. Settling lets the layout be measured before touches
        // arrive.
        RefreshLayout layout = new RefreshLayout(activity);
        layout.addView(new ListView(activity));
        activity.setContentView(layout);
        Support.settle();
        boolean[] told = new boolean[1];
        layout.setOnRefreshListener(() -> told[0] = true);
        // The pointer goes down at y 10, moves slightly, then pulls 190 pixels past the down point
        // and lifts. This must fire the listener and leave the layout refreshing until
        // setRefreshing(false) clears it.
        Support.touch(layout, MotionEvent.ACTION_DOWN, 50, 10);
        Support.touch(layout, MotionEvent.ACTION_MOVE, 50, 20);
        Support.touch(layout, MotionEvent.ACTION_MOVE, 50, 200);
        Support.touch(layout, MotionEvent.ACTION_UP, 50, 200);
        assertTrue(told[0]);
        assertTrue(layout.isRefreshing());
        layout.setRefreshing(false);
        assertFalse(layout.isRefreshing());
    }
}

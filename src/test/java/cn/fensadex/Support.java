/*
 * Gives tests a common way to set up and drive the plug-in. install starts CloudServer and
 * YSFeatureImpl in the current application, after clearing MonitorManager's shared instance by
 * reflection. open builds a BaseActivity around a chosen fragment. await and settle move the main
 * looper's clock forward in step with real time, so answers posted from worker threads get
 * delivered. Result collects one answer, and login uses it to sign in the installed driver.
 */
package cn.fensadex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import cloud.CloudServer;
import cn.fensadex.common.BaseActivity;
import cn.fensadex.common.BaseFragment;
import cn.fensadex.common.IAsyncResult;
import cn.fensadex.monitor.MonitorManager;
import io.dcloud.YSFeatureImpl;

import java.lang.reflect.Field;
import java.time.Duration;

import java.util.function.BooleanSupplier;

/**
 * What the tests share: the cloud stand-in, the plug-in installed as the runtime installs it, and
 * waiting on the main looper for answers from the driver's worker thread.
 */
public class Support {
    public static final String APP_KEY = "YOUR_EZVIZ_APP_KEY";
    public static final String SECRET = "YOUR_EZVIZ_ACCESS_TOKEN";

    /**
     * Starts the cloud stand-in and starts the plug-in as the runtime does (YSFeatureImpl.onStart)
     * in this test's application. Robolectric gives each test a new application, so the manager
     * the previous test installed is dropped first.
     */
    public static Application install() throws Exception {
        CloudServer.start();
        Application app = RuntimeEnvironment.getApplication();
        uninstall();
        // Given null arguments, not the empty array that Session passes.
        new YSFeatureImpl().onStart(app, null, null);
        return app;
    }

    /** Drops the installed MonitorManager, so that the next install takes its driver. */
    public static void uninstall() throws Exception {
        // Works only while MonitorManager keeps a private static field named _shared.
        Field shared = MonitorManager.class.getDeclaredField("_shared");
        shared.setAccessible(true);
        shared.set(null, null);
    }

    /** Runs main-looper work until done says so, for at most ten seconds. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        // Each round moves the looper's clock 5 ms and sleeps 5 ms of real time. An interrupt ends
        // the wait early and leaves the outcome to the assertion below.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            try { Thread.sleep(5); } catch (InterruptedException e) { return; }
        }
        // A last idle runs whatever is already due; a condition still false then fails the test
        // with "timed out".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Lets work posted to the main looper and the worker's queue settle, the clock moving on. */
    public static void settle() {
        // 20 rounds of 10 ms, about 200 ms of both looper and real time, with no condition to wait
        // on.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
    }

    /** Opens a screen as the program does: BaseActivity.startFragment, then the activity. */
    public static BaseActivity open(BaseFragment fragment) {
        // Set before buildActivity so the activity built next can take up this fragment during
        // setup.
        BaseActivity.startFragment = fragment;
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Tells the screen's video surface that it exists, as the window does on a device. */
    public static void createSurface(View screen) {
        // Expects the screen to contain a SurfaceView with the id video.
        SurfaceView video = screen.findViewById(cn.fensadex.monitor.R.id.video);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(video).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
    }

    /** Sends one touch event to view. */
    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to the pool once it has been dispatched.
        event.recycle();
    }

    /** An IAsyncResult that keeps what it gets. */
    public static class Result implements IAsyncResult {
        /**
         * done is written last and is volatile, so a waiter that reads it as true also sees code
         * and value.
         */
        public volatile boolean done;
        public int code;
        public Object value;
        private final Activity activity;

        /**
         * No activity by default, so getActivity gives null.
         */
        public Result() { this(null); }
        public Result(Activity activity) { this.activity = activity; }

        public Activity getActivity() { return activity; }

        public void onResult(int code, Object value) {
            this.code = code;
            this.value = value;
            this.done = true;
        }

        /** Waits for the answer; gives this. */
        public Result get() {
            await(() -> done);
            return this;
        }
    }

    /** Signs the installed driver in with the app secret. */
    public static void login() {
        Result result = new Result();
        MonitorManager.driver().login(SECRET, result);
        // The answer's value becomes the failure message; only code 0 counts as success.
        assertTrue(String.valueOf(result.get().value), result.code == 0);
    }
}

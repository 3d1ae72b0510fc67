/*
 * Drives the plug-in from a line-by-line script the way a page runtime would, so its screens run
 * without a device. run starts CloudServer and the feature, then sends each line either to call or
 * to monitor. After each line, waitFor lets the main looper settle, and showScreens builds any
 * activity the call started, removes finished ones and saves a picture of a newly shown fragment.
 * The activities list works as a stack: index 0 is the plain page activity that the webview
 * returns, and top() is the last entry. The fields callbacks, toasts and dialog let call and idle
 * spot new output by comparing it with what was seen before.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import cloud.CloudServer;
import cn.fensadex.common.BaseActivity;
import cn.fensadex.common.BaseFragment;
import cn.fensadex.common.IAsyncResult;
import cn.fensadex.common.PluginManager;
import io.dcloud.YSFeatureImpl;
import io.dcloud.common.DHInterface.IWebview;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the runtime's part and no more: starts the cloud stand-in, creates YSFeatureImpl and calls
 * onStart, then reads calls from standard input, one a line:
 *   METHOD [JSON array]        a JavaScript call, relayed to the plug-in's method of that name
 *   monitor [JSON array]       PluginManager.shared().objectForKey("monitor").execute(...)
 * It prints what each call returns and every callback that reaches the page, starts the
 * activities the calls start as Android would, and writes a PNG of each screen they show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Session {
    /**
     * Stack of live activity controllers. Index 0 is the page activity built in run and is never
     * removed, because showScreens pops only while more than one entry remains.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * callbacks is compared before and after a relayed call to tell that an answer arrived.
     * screens numbers the PNG files. toasts is the number of toasts already printed.
     */
    private int callbacks, screens, toasts;
    /**
     * The fragment last pictured, so the same fragment is not pictured twice. It is cleared when a
     * screen closes, so the fragment beneath gets pictured again.
     */
    private BaseFragment shown;
    /**
     * The last dialog printed; idle prints a dialog only when the latest one is a different
     * object.
     */
    private Dialog dialog;
    /**
     * Surface views already sent surfaceCreated, so each one's callbacks run once even when
     * createSurfaces walks the same decor view again.
     */
    private final java.util.Set<View> surfaces = new java.util.HashSet<>();

    /** The page's webview: its activity is an ordinary page activity. */
    private final IWebview webview = new IWebview() {
        // Always the first activity, so script callbacks belong to the page and not to whichever
        // screen is on top.
        public Activity getActivity() { return activities.get(0).get(); }
        public Context getContext() { return getActivity(); }
        public void evalJS(String script) {
            // Each script the plug-in sends back counts as one callback; call waits on this count.
            callbacks++;
            System.out.println("  callback: " + script);
        }
    };

    /**
     * The list must not be empty; run adds the page activity before any call can reach this.
     */
    private Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    @Test
    public void run() throws Exception {
        CloudServer.start();
        YSFeatureImpl feature = new YSFeatureImpl();
        // Started with the application, no webview and an empty argument array.
        feature.onStart(RuntimeEnvironment.getApplication(), null, new String[0]);
        // The page activity has to exist before the first call, because both the webview and top()
        // read this list.
        activities.add(Robolectric.buildActivity(Activity.class).setup());
        System.out.println("plug-in started; one call a line: METHOD [JSON array] or monitor [JSON array]");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "utf-8"));
        // Runs until standard input ends; readLine gives null at end of stream.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            // Blank lines and lines starting with '#' are skipped and never echoed.
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            System.out.println("> " + line);
            // The method is the text before the first space, and the rest must be a JSON array.
            // For example, 'login ["x"]' gives method login and args ["x"], and a bare 'list' gets
            // []. Bad JSON throws here, outside the try, so it ends run.
            int space = line.indexOf(' ');
            String method = space < 0 ? line : line.substring(0, space);
            JSONArray args = new JSONArray(space < 0 ? "[]" : line.substring(space + 1));
            try {
                if (method.equals("monitor"))
                    monitor(args);
                else
                    call(feature, method, args);
            } catch (Exception e) {
                // A call that throws is printed, and the session goes on with the next line.
                System.out.println("  error: " + e);
            }
            // An always-true condition makes waitFor skip its wait and only settle: 40 rounds of
            // 10 ms, about 400 ms.
            waitFor(() -> true);
            showScreens();
        }
    }

    /** A relayed call: a method that returns nothing answers through a callback, awaited here. */
    private void call(YSFeatureImpl feature, String method, JSONArray args) throws Exception {
        // The count is taken before execute so that a callback sent from inside execute is still
        // noticed.
        int before = callbacks;
        String value = feature.execute(webview, method, args);
        // A non-null return is the whole answer. A null return means the answer comes later
        // through evalJS, so the method waits until callbacks grows past its earlier value, or ten
        // seconds pass.
        if (value != null)
            System.out.println("  returned: " + value);
        else
            waitFor(() -> callbacks > before);
    }

    private void monitor(JSONArray args) {
        // The monitor plug-in takes strings, so each JSON element becomes its string form;
        // optString gives "" for a missing index.
        String[] params = new String[args.length()];
        for (int i = 0; i < params.length; i++)
            params[i] = args.optString(i);
        // A one-element array lets the anonymous callback set a flag that the waiting lambda can
        // read.
        boolean[] done = new boolean[1];
        PluginManager.shared().objectForKey("monitor").execute(params, new IAsyncResult() {
            // Any activity the plug-in starts is started from whatever screen is on top.
            public Activity getActivity() { return top(); }
            public void onResult(int code, Object result) {
                done[0] = true;
                System.out.println("  result: " + code + " " + result);
            }
        });
        // Waits up to ten seconds for onResult. A timeout is not reported; the line simply moves
        // on.
        waitFor(() -> done[0]);
        // A missing argument or an unknown name is answered in params[0].
        if (!params[0].equals(args.optString(0)))
            System.out.println("  params[0]: " + params[0]);
    }

    /** Idles the main looper until done (at most ten seconds), then lets the rest settle. */
    private void waitFor(java.util.function.BooleanSupplier done) {
        // Polls in 5 ms steps until done or ten seconds pass, with no report on timeout. The 40
        // fixed rounds that follow let work queued by the answer run too: further posts, toasts
        // and dialogs.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
            idle(5);
        for (int i = 0; i < 40; i++)
            idle(10);
    }

    /** Runs the main looper's due work, its clock kept in step with this thread's. */
    private void idle(long sleep) {
        // idleFor moves the looper's clock forward by sleep and runs what falls due. The real
        // sleep gives worker threads the same time to post their answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(sleep));
        try { Thread.sleep(sleep); } catch (InterruptedException ignored) { }
        // Only the latest toast's text is printed, so several toasts inside one idle show as one
        // line.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is printed once, the first time it is seen showing.
        if (dialog != null && dialog != this.dialog && dialog.isShowing()) {
            this.dialog = dialog;
            // An AlertDialog prints its message; any other dialog prints its toString.
            System.out.println("  dialog: " + (dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : dialog));
        }
    }

    /** Starts what the calls started, drops what finished, and shows the screen on top. */
    private void showScreens() throws Exception {
        Intent intent;
        // Each started intent is built and set up in turn. The loop then asks the new top, so an
        // activity started by one that just opened is followed as well.
        while ((intent = shadowOf(top()).getNextStartedActivity()) != null) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activities.add(Robolectric.buildActivity(cls, intent).setup());
            waitFor(() -> true);
            // Runs after settling, so the new screen's views already exist.
            createSurfaces(top().getWindow().getDecorView());
        }
        // Finished activities are popped from the top only, each taken through pause, stop and
        // destroy. The page activity at index 0 always stays.
        while (activities.size() > 1 && top().isFinishing()) {
            activities.remove(activities.size() - 1).pause().stop().destroy();
            System.out.println("  screen closed");
            shown = null;
        }
        if (top() instanceof BaseActivity) {
            BaseFragment fragment = ((BaseActivity) top()).activeFragment();
            // A fragment is pictured only when it differs from the last one pictured; a top
            // activity that is not a BaseActivity is never pictured.
            if (fragment != null && fragment != shown) {
                shown = fragment;
                createSurfaces(top().getWindow().getDecorView());
                // The screen's first answers (pictures, records) arrive before it is pictured.
                for (int i = 0; i < 3; i++)
                    waitFor(() -> true);
                // A null title prints nothing after the class name; any other title is printed in
                // quotes.
                String title = fragment.getTitle() == null ? "" : " \"" + fragment.getTitle() + "\"";
                System.out.println("  screen: " + fragment.getClass().getSimpleName() + title + " -> " + picture(top()));
            }
        }
    }

    /** Tells a screen's new video surfaces that they exist, as the window does on a device. */
    private void createSurfaces(View view) {
        // Set.add gives false for a view seen before, so its callbacks are not run again.
        if (view instanceof SurfaceView && surfaces.add(view)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks())
                callback.surfaceCreated(holder);
        } else if (view instanceof ViewGroup) {
            // Descends through every child, so a surface nested at any depth of the decor view is
            // found.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                createSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    private String picture(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. With the mdpi qualifier, one dp is one
        // pixel, so the window is about 360 by 640.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Files are numbered in the order screens are pictured, for example
        // target/screens/3-CardFragment.png for the third. shown must be set, which showScreens
        // does just before calling this.
        File file = new File("target/screens/" + (++screens) + "-" + shown.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}

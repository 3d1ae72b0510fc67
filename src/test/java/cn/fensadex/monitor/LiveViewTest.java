/*
 * Drives the live view screen through its buttons, touches and verify-code dialog. open shows a
 * RealFragment for a serial and channel and creates its video surface. click and drag feed input
 * and then settle. Because frames and dialogs arrive asynchronously, tests poll with
 * Support.await, for example retrying capture until the cover file exists. C10000001 needs a
 * verify code, set through the driver before opening, while C20000002 lacks pan and tilt and
 * C30000003 is offline.
 */
package cn.fensadex.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.fensadex.Support;
import cn.fensadex.common.BaseActivity;
import cn.fensadex.common.Constant;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The live view, opened as YSFeatureImpl.playRealtime opens it, its video surface created as the
 * window creates it.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    private Application app;
    private BaseActivity activity;
    private View screen;

    @Before
    public void setUp() throws Exception {
        app = Support.install();
        Support.login();
    }

    /**
     * Creating the surface starts playback. Without it the screen has nothing to draw into.
     */
    private void open(String serial, int channel) {
        activity = Support.open(new RealFragment(serial, channel));
        screen = activity.activeFragment().getView();
        Support.createSurface(screen);
        Support.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Support.settle();
    }

    /**
     * Waits for a dialog to be showing and checks that it is the verify-code prompt, by its
     * message.
     */
    private AlertDialog verifyDialog() {
        Support.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.hint_verify), shadowOf(dialog).getMessage());
        return dialog;
    }

    @Test
    public void playsAndCapturesTheCoverAndThePlayButtonStopsIt() {
        MonitorManager.driver().setPassword("C10000001", "ABCDEF");
        File cover = new File(Constant.BASE_FOLDER, "Pictures/C10000001-1.jpg");
        cover.delete();
        open("C10000001", 1);
        // The first frame arrives from the cloud; capture saves it once it is there.
        Support.await(() -> { click(R.id.capture); return cover.isFile(); });
        assertEquals(app.getString(R.string.err_capture_success), ShadowToast.getTextOfLatestToast());

        // After two clicks the button is unselected and shows the play icon, and a capture while
        // stopped writes no cover. A third click shows the pause icon again, and capture works
        // once frames return.
        click(R.id.play);
        click(R.id.play);
        ImageView play = screen.findViewById(R.id.play);
        assertFalse(play.isSelected());
        assertEquals(R.drawable.play_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        cover.delete();
        click(R.id.capture);
        assertFalse("stopped, nothing to capture", cover.isFile());
        click(R.id.play);
        assertEquals(R.drawable.play_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        Support.await(() -> { click(R.id.capture); return cover.isFile(); });

        click(R.id.sound);
        click(R.id.voice);
        // Sound and voice each toggle on with a single click.
        assertTrue(screen.findViewById(R.id.sound).isSelected() && screen.findViewById(R.id.voice).isSelected());
    }

    @Test
    public void aTapOnTheVideoHidesAndShowsTheBar() {
        MonitorManager.driver().setPassword("C10000001", "ABCDEF");
        open("C10000001", 1);
        View video = screen.findViewById(R.id.video);
        View panel = screen.findViewById(R.id.panel);
        // A release one pixel from the press still counts as a tap. The first tap hides the panel
        // and the second shows it again.
        Support.touch(video, MotionEvent.ACTION_DOWN, 100, 100);
        Support.touch(video, MotionEvent.ACTION_UP, 101, 100);
        Support.settle();
        assertEquals(View.GONE, panel.getVisibility());
        Support.touch(video, MotionEvent.ACTION_DOWN, 100, 100);
        Support.touch(video, MotionEvent.ACTION_UP, 100, 100);
        Support.settle();
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    /**
     * Presses and moves without lifting, so the drag is still in progress when the caller asserts.
     */
    private void drag(float fromX, float toX) {
        View video = screen.findViewById(R.id.video);
        Support.touch(video, MotionEvent.ACTION_DOWN, fromX, 100);
        Support.touch(video, MotionEvent.ACTION_MOVE, toX, 100);
        Support.settle();
    }

    @Test
    public void aDragWithControlSelectedPansTheCamera() {
        MonitorManager.driver().setPassword("C10000001", "ABCDEF");
        open("C10000001", 1);
        click(R.id.control);
        // Dragging leftwards from x 200 to 100 is expected to show the move_right arrow. Lifting
        // hides the arrow, and the control stays visible on this camera.
        drag(200, 100);
        ImageView arrow = screen.findViewById(R.id.moveto);
        assertEquals(View.VISIBLE, arrow.getVisibility());
        assertEquals(R.drawable.move_right, shadowOf(arrow.getDrawable()).getCreatedFromResId());
        Support.touch(screen.findViewById(R.id.video), MotionEvent.ACTION_UP, 100, 100);
        Support.settle();
        assertEquals(View.GONE, arrow.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.control).getVisibility());
    }

    @Test
    public void aCameraWithoutPanTiltHidesTheControl() {
        open("C20000002", 2);
        click(R.id.control);
        // A 60 pixel drag on a channel without pan and tilt hides the control and shows a toast
        // saying so.
        drag(100, 100 + 60);
        Support.await(() -> screen.findViewById(R.id.control).getVisibility() == View.GONE);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("does not support pan and tilt"));
    }

    @Test
    public void aMissingVerifyCodeAsksForItAndPlaysWithIt() {
        // An empty stored code makes the screen ask for one. The entry is masked, and the typed
        // code is saved to the driver before playback.
        MonitorManager.driver().setPassword("C10000001", "");
        open("C10000001", 1);
        AlertDialog dialog = verifyDialog();
        EditText code = (EditText) shadowOf(dialog).getView();
        assertTrue("the code is masked", code.getTransformationMethod() instanceof PasswordTransformationMethod);
        code.setText("ABCDEF");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Support.settle();
        assertEquals("ABCDEF", MonitorManager.driver().getPassword("C10000001"));
        File cover = new File(Constant.BASE_FOLDER, "Pictures/C10000001-1.jpg");
        cover.delete();
        Support.await(() -> { click(R.id.capture); return cover.isFile(); });
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anEmptyOrCancelledVerifyCodeClosesTheScreen() {
        MonitorManager.driver().setPassword("C10000001", "WRONG");
        open("C10000001", 1);
        AlertDialog dialog = verifyDialog();
        ((EditText) shadowOf(dialog).getView()).setText(" ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Support.settle();
        assertTrue(activity.isFinishing());

        open("C10000001", 1);
        verifyDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Support.settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anOfflineCameraToastsAndCloses() {
        open("C30000003", 1);
        // The offline camera closes on its own, so the test waits for finishing and then checks
        // the offline toast.
        Support.await(() -> activity.isFinishing());
        assertEquals(app.getString(R.string.err_device_offline), ShadowToast.getTextOfLatestToast());
    }
}

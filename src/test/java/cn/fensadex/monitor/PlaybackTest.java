/*
 * Tests playback of a camera's records on the ruler timeline of a PlayFragment opened for channel
 * 1 of C10000001. setUp opens the fragment through Support, sets the device password in the
 * driver, creates the video surface and settles, so every test starts on a live playback screen.
 * The tests read private state of the ruler and the fragment by reflection through field(). They
 * drive the ruler with synthetic touch events, and read its labels by drawing it onto a Canvas
 * subclass that records each drawText call.
 */
package cn.fensadex.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;

import cn.fensadex.Support;
import cn.fensadex.common.BaseActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Playback on the timeline, opened as YSFeatureImpl.playHistory opens it. The ruler spaces its
 * marks by measured text, which needs real graphics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {
    /**
     * The fragment under test, taken back from the activity because Support.open shows the
     * instance it is given inside a BaseActivity.
     */
    private PlayFragment fragment;
    /**
     * The ruler view found as R.id.panel in the fragment's layout; the leaving-right-after test
     * rebinds it to a second screen so that drag() acts on that one.
     */
    private RulerView ruler;

    @Before
    public void setUp() throws Exception {
        Support.install();
        Support.login();
        BaseActivity activity = Support.open(new PlayFragment("C10000001", 1));
        fragment = (PlayFragment) activity.activeFragment();
        ruler = fragment.getView().findViewById(R.id.panel);
        MonitorManager.driver().setPassword("C10000001", "ABCDEF");
        Support.createSurface(fragment.getView());
        Support.settle();
    }

    /**
     * Reads a private field declared on the object's own class by reflection; getDeclaredField
     * does not look at superclasses, so the field must be declared in owner's exact class.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theRulerShowsTodaysRecords() throws Exception {
        // Maps the start position of each recorded stretch, in hours relative to the start of
        // today, to its length in hours; the test waits for the search results to fill it.
        Map<Float, Float> ranges = (Map<Float, Float>) field(ruler, "mValidRanges");
        Support.await(() -> !ranges.isEmpty());
        // The camera records all day: the last 24 hours give yesterday's part and today's.
        Calendar now = Calendar.getInstance();
        // Hours elapsed today as a fraction, e.g. 14:30 gives 14.5, so today's stretch runs from 0
        // with length 14.5, and yesterday's starts at -9.5 with length 9.5.
        float hours = now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60f;
        assertEquals(ranges.toString(), hours, ranges.get(0f), 0.05f);
        float yesterday = ranges.keySet().stream().filter(pos -> pos < 0).findFirst().get();
        assertEquals(hours - 24, yesterday, 0.05f);
        assertEquals(24 - hours, ranges.get(yesterday), 0.05f);
    }

    private void touch(long down, long at, int action, float x) {
        // Every event of one gesture shares its down time, and its event time is offset by at; y
        // is the ruler's vertical middle so the touch lands inside the view.
        MotionEvent event = MotionEvent.obtain(down, down + at, action, x, ruler.getHeight() / 2f, 0);
        ruler.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags the ruler by dx pixels, holds still and lets go, so that it does not fling. */
    private void drag(float dx) {
        long down = SystemClock.uptimeMillis();
        touch(down, 0, MotionEvent.ACTION_DOWN, 100);
        // Ten moves 20 ms apart spread dx evenly over 200 ms; the extra move at 600 ms at the same
        // x gives a near-zero velocity before ACTION_UP, which keeps the release from starting a
        // fling.
        for (int i = 1; i <= 10; i++)
            touch(down, 20 * i, MotionEvent.ACTION_MOVE, 100 + dx * i / 10);
        touch(down, 600, MotionEvent.ACTION_MOVE, 100 + dx);
        touch(down, 610, MotionEvent.ACTION_UP, 100 + dx);
        Support.settle();
    }

    @Test
    public void movingTheRulerToAnotherDaySearchesItOnceAndPlaysThere() throws Exception {
        // Keys of this sparse array are day offsets from today (0 today, -1 yesterday); the test
        // expects a true entry for each day whose records have been searched.
        SparseBooleanArray searched = (SparseBooleanArray) field(fragment, "mSearchDate");
        assertTrue(searched.get(0));
        int start = ruler.getSelectedIndex();
        // Dragging right by three ruler widths scrolls back in time, so the selected hour index
        // must end below where it started.
        drag(ruler.getWidth() * 3);
        int index = ruler.getSelectedIndex();
        assertTrue(index + " < " + start, index < start);
        // Hour index to day offset; floor keeps negative hours on the earlier day, e.g. index -5
        // gives day -1, not 0.
        int day = (int) Math.floor(index / 24f);
        assertTrue(searched.get(day));
        int days = searched.size();
        // A small drag within the same day must not add a day to mSearchDate, so each day is
        // searched only once.
        drag(10);
        assertEquals(days, searched.size());

        // After the pause, playback starts at the chosen hour of that day, and the toast says when.
        Calendar expected = Calendar.getInstance();
        // Calendar is lenient by default, so an hour outside 0..23 rolls the date, e.g. -5 becomes
        // 19:00 of the day before, which is the day and hour the toast must show.
        expected.set(Calendar.HOUR_OF_DAY, ruler.getSelectedIndex());
        // Year, month, minute and second may be anything; only the day of month and the hour are
        // fixed in the pattern.
        String when = String.format("\\d{4}-\\d\\d-%02d %02d:\\d\\d:\\d\\d",
                expected.get(Calendar.DAY_OF_MONTH), expected.get(Calendar.HOUR_OF_DAY));
        Support.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).matches(when));
    }

    @Test
    public void aTapOnTheVideoPausesAndStartResumes() {
        View start = fragment.getView().findViewById(R.id.start);
        // The start button is hidden while video plays and shown only while paused.
        assertEquals(View.GONE, start.getVisibility());
        fragment.getView().findViewById(R.id.video).performClick();
        Support.settle();
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        Support.settle();
        assertEquals(View.GONE, start.getVisibility());
    }

    @Test
    public void leavingRightAfterMovingTheRulerStartsNothing() {
        // Opens the playback screen on top of the device list, the way the program reaches it, so
        // that onBackPressed has a screen to return to.
        BaseActivity activity = Support.open(new AllFragment());
        activity.showFragment(new PlayFragment("C10000001", 1), "playDevice");
        Support.settle();
        Support.createSurface(activity.activeFragment().getView());
        ruler = activity.activeFragment().getView().findViewById(R.id.panel);
        Support.settle();
        // Half a ruler width is enough to change the selected hour, and the back press follows at
        // once, before any playback for the new hour has started.
        drag(ruler.getWidth() / 2);
        ShadowToast.reset();
        activity.onBackPressed();
        Support.settle();
        Support.settle();
        // No time toast may appear after the screen has gone, even once the looper is settled
        // twice.
        assertEquals("no time toasted", 0, ShadowToast.shownToastCount());
    }

    @Test
    public void withoutAPlayerTheTapsDoNothing() throws Exception {
        View screen = Support.open(new PlayFragment("C10000001", 1)).activeFragment().getView();
        // Support.uninstall runs after the screen is open and before its surface exists; the taps
        // that follow must leave the start button hidden.
        Support.uninstall();
        Support.createSurface(screen);
        screen.findViewById(R.id.video).performClick();
        screen.findViewById(R.id.start).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.start).getVisibility());
    }

    // ---------------------------------------------------------------- the ruler

    /** A canvas that keeps where each label is drawn, text to x and y. */
    static class Labels extends Canvas {
        /**
         * Label text to its last drawn position; a label drawn twice keeps only the later
         * position, and LinkedHashMap keeps first-draw order for iteration.
         */
        final Map<String, float[]> at = new LinkedHashMap<String, float[]>();
        Labels(Bitmap bitmap) { super(bitmap); }
        /**
         * Only this drawText overload is recorded; text the ruler draws through any other overload
         * is not in the map.
         */
        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            at.put(text.subSequence(start, end).toString(), new float[] { x, y });
        }
    }

    private Map<String, float[]> labels() {
        Support.settle();
        // An offscreen ARGB bitmap of the ruler's own size, so that drawing clips to what is on
        // screen; the ruler must already be laid out or createBitmap gets a zero size.
        Labels canvas = new Labels(Bitmap.createBitmap(ruler.getWidth(), ruler.getHeight(), Bitmap.Config.ARGB_8888));
        ruler.draw(canvas);
        return canvas.at;
    }

    @Test
    public void newItemsSetTheSpacingTheDrawnRangeAndTheSelection() {
        List<String> days = new ArrayList<String>();
        for (int i = 1; i <= 30; i++)
            days.add(String.valueOf(i));
        // Thirty labels "1".."30", so the label at index i reads i + 1.
        ruler.setItems(days, false);
        ruler.selectIndex(15);
        Map<String, float[]> drawn = labels();
        // Spacing of the marks, taken from two neighbouring labels around the selected index 15.
        float interval = drawn.get("17")[0] - drawn.get("16")[0];
        // First and last mark indices that lie within the visible span; e.g. scrollX 300, interval
        // 100 and width 480 give 3 and 7, so labels "4" and "8" must have been drawn.
        int left = (int) Math.ceil(ruler.getScrollX() / interval);
        int right = (int) Math.floor((ruler.getScrollX() + ruler.getWidth()) / interval);
        assertTrue(left + " to " + right + ": " + drawn.keySet(),
                drawn.containsKey(String.valueOf(left + 1)) && drawn.containsKey(String.valueOf(right + 1)));

        // With ten items the selected index 15 is out of range, and the test expects it to be
        // clamped to the last index, 9.
        ruler.setItems(days.subList(0, 10), false);
        assertEquals(9, ruler.getSelectedIndex());
    }

    @Test
    public void aLargerTextSpacesTheLabelsApart() {
        Paint paint = new Paint();
        // Doubles the size on a Paint of its own, so that measureText below gives the width of a
        // label at the ruler's new size.
        paint.setTextSize(ruler.getTextSize() * 2);
        ruler.setTextSize(paint.getTextSize());
        List<Float> xs = new ArrayList<Float>();
        for (float[] at : labels().values())
            xs.add(at[0]);
        // Sorting by x makes xs.get(1) - xs.get(0) the gap between the two leftmost labels,
        // whatever order they were drawn in.
        xs.sort(null);
        assertTrue(xs.toString(), xs.get(1) - xs.get(0) >= paint.measureText("23:00"));
    }

    @Test
    public void theSelectedLabelAndItsAdditionStayInLineWithTheOthers() {
        // An addition mark and bottom alignment are the setup in which the selected label and its
        // mark could be drawn at a different y; every recorded label must share one y.
        ruler.setAdditionMark("h");
        ruler.setMarkAlign(RulerView.MARK_ALIGN_BOTTOM);
        Set<Float> ys = new HashSet<Float>();
        for (float[] at : labels().values())
            ys.add(at[1]);
        assertEquals(ys.toString(), 1, ys.size());
    }

    @Test
    public void aTouchStopsTheRulerScrolling() {
        // Starts an animated scroll five marks on and lets 50 ms pass, so that the scroll is under
        // way when the finger goes down.
        ruler.smoothSelectIndex(ruler.getSelectedIndex() + 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        ruler.computeScroll();
        long down = SystemClock.uptimeMillis();
        touch(down, 0, MotionEvent.ACTION_DOWN, 100);
        int at = ruler.getScrollX();
        // A full second of looper time with no further scrolling shows that the touch stopped the
        // animation rather than pausing it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        ruler.computeScroll();
        assertEquals(at, ruler.getScrollX());
    }
}

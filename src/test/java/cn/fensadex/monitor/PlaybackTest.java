package cn.fensadex.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;

import cn.fensadex.Support;
import cn.fensadex.common.BaseActivity;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Map;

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
    private PlayFragment fragment;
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

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theRulerShowsTodaysRecords() throws Exception {
        Map<Float, Float> ranges = (Map<Float, Float>) field(ruler, "mValidRanges");
        Support.await(() -> !ranges.isEmpty());
        // The camera records all day: the last 24 hours give yesterday's part and today's.
        Calendar now = Calendar.getInstance();
        float hours = now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60f;
        assertEquals(ranges.toString(), hours, ranges.get(0f), 0.05f);
        float yesterday = ranges.keySet().stream().filter(pos -> pos < 0).findFirst().get();
        assertEquals(hours - 24, yesterday, 0.05f);
        assertEquals(24 - hours, ranges.get(yesterday), 0.05f);
    }

    private void touch(long down, long at, int action, float x) {
        MotionEvent event = MotionEvent.obtain(down, down + at, action, x, ruler.getHeight() / 2f, 0);
        ruler.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags the ruler by dx pixels, holds still and lets go, so that it does not fling. */
    private void drag(float dx) {
        long down = SystemClock.uptimeMillis();
        touch(down, 0, MotionEvent.ACTION_DOWN, 100);
        for (int i = 1; i <= 10; i++)
            touch(down, 20 * i, MotionEvent.ACTION_MOVE, 100 + dx * i / 10);
        touch(down, 600, MotionEvent.ACTION_MOVE, 100 + dx);
        touch(down, 610, MotionEvent.ACTION_UP, 100 + dx);
        Support.settle();
    }

    @Test
    public void movingTheRulerToAnotherDaySearchesItOnceAndPlaysThere() throws Exception {
        SparseBooleanArray searched = (SparseBooleanArray) field(fragment, "mSearchDate");
        assertTrue(searched.get(0));
        int start = ruler.getSelectedIndex();
        drag(ruler.getWidth() * 3);
        int index = ruler.getSelectedIndex();
        assertTrue(index + " < " + start, index < start);
        int day = (int) Math.floor(index / 24f);
        assertTrue(searched.get(day));
        int days = searched.size();
        drag(10);
        assertEquals(days, searched.size());

        // After the pause, playback starts at the chosen hour of that day, and the toast says when.
        Calendar expected = Calendar.getInstance();
        expected.set(Calendar.HOUR_OF_DAY, ruler.getSelectedIndex());
        String when = String.format("\\d{4}-\\d\\d-%02d %02d:\\d\\d:\\d\\d",
                expected.get(Calendar.DAY_OF_MONTH), expected.get(Calendar.HOUR_OF_DAY));
        Support.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).matches(when));
    }

    @Test
    public void aTapOnTheVideoPausesAndStartResumes() {
        View start = fragment.getView().findViewById(R.id.start);
        assertEquals(View.GONE, start.getVisibility());
        fragment.getView().findViewById(R.id.video).performClick();
        Support.settle();
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        Support.settle();
        assertEquals(View.GONE, start.getVisibility());
    }
}

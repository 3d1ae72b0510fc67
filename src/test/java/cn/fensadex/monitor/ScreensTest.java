package cn.fensadex.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.fensadex.Support;
import cn.fensadex.common.BaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Support.install();
        Support.login();
    }

    private BaseActivity open(cn.fensadex.common.BaseFragment fragment) {
        BaseActivity.startFragment = fragment;
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Support.settle();
        return activity;
    }

    @Test
    public void addFormRefusesAnEmptySerial() {
        BaseActivity activity = open(new AddFragment());
        assertTrue(activity.activeFragment() instanceof AddFragment);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.finish));
        Support.settle();
        assertEquals(app.getString(R.string.err_device_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceListShowsTheBoundCameras() {
        BaseActivity activity = open(new AllFragment());
        AllFragment list = (AllFragment) activity.activeFragment();
        assertEquals(3, list._devices.size());
        assertEquals("1 Front door", list._devices.get(0).display);
    }
}

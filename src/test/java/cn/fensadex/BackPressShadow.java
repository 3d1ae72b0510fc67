/*
 * Replaces the shadow's onBackPressed so that Back in tests reaches the framework's real
 * implementation. The reflector with @Direct calls Activity's own method body past the shadow;
 * calling the method normally would come back into this shadow.
 */
package cn.fensadex;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's own Activity shadow answers Back by finishing; Android first pops the fragment
 * back stack. This shadow runs Android's own onBackPressed (robolectric.properties names it).
 */
@Implements(Activity.class)
public class BackPressShadow extends ShadowActivity {
    /**
     * The real activity this shadow is attached to, set by Robolectric.
     */
    @RealObject private Activity activity;

    @Implementation
    protected void onBackPressed() {
        reflector(ActivityBack.class, activity).onBackPressed();
    }

    @ForType(Activity.class)
    interface ActivityBack {
        @Direct
        void onBackPressed();
    }
}

/*
 * Walks through up to three screens starting from HKLogoActivity. For each, it prints the class
 * name and HKTestEnv.screen output, advances the clock, and builds whatever activity was started
 * next. It asserts nothing.
 */
package com.dalvotro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The app's start as a launcher makes it (HKApplication, then HKLogoActivity), printing each screen
 * it reaches. Run it with `mvn test -Dtest=HKAppStart`; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class HKAppStart {
    @Test
    public void start() throws Exception {
        HKTestEnv.startServer();
        Activity activity = Robolectric.buildActivity(HKLogoActivity.class).setup().get();
        for (int i = 0; i < 3 && activity != null; i++) {
            System.out.println("== " + activity.getClass().getSimpleName() + "\n" + HKTestEnv.screen(activity));
            // Two seconds of main-looper time let a delayed start of the next screen fire.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // The next activity is built from the class named in the started intent, using that
            // intent; with no started intent, the walk ends.
            activity = next == null ? null : (Activity) Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }
}

/*
 * Checks first launch: the splash screen starts registration only once 2000 ms of main-looper time
 * have passed. The registration screen must show its date, name, birthday and next controls, with
 * regist_done as its last button text.
 */
package com.dalvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HKStartTest {
    @Test
    public void newInstallShowsSplashThenRegistrationAfterTwoSeconds() {
        HKLogoActivity logo = Robolectric.buildActivity(HKLogoActivity.class).setup().get();
        // At 1900 ms nothing has started yet; the next 100 ms reach the 2000 ms mark.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(logo).getNextStartedActivity());

        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(logo).getNextStartedActivity();
        assertEquals(HKRegistrationActivity.class.getName(), next.getComponent().getClassName());
        HKRegistrationActivity reg = Robolectric.buildActivity(HKRegistrationActivity.class, next).setup().get();
        for (int id : new int[] {R.id.tv_date, R.id.et_name, R.id.tv_birthday, R.id.btn_next}) {
            assertNotNull(reg.findViewById(id));
        }
        // screen() lists views in layout order. The greedy "(?s).*" removes everything up to the
        // last "Button: ", which leaves the last button's text.
        assertEquals(reg.getString(R.string.regist_done), HKTestEnv.screen(reg).replaceAll("(?s).*Button: ", ""));
    }
}

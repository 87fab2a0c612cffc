/*
 * Robolectric tests for the help screens. Each question in the list opens an FAQ screen that loads
 * a bundled HTML asset and shows the matching title, and the last question opens the wave sample
 * screen. The tests also check that the find-heart page plays its video on the speaker in call
 * mode and returns to normal mode when it stops, and that the about screen shows its version and
 * opens the terms page. page() is the shared check: it reads the URL a screen's WebView loaded and
 * proves the asset exists and is not empty.
 */
package com.dalvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class HKHelpTest {
    @Before
    public void setUp() {
        // Every test here runs with the server HKTestEnv starts.
        HKTestEnv.startServer();
    }

    /** The page the screen's WebView loads, checked to be an asset the app ships. */
    private static String page(Activity screen) throws Exception {
        String url = shadowOf((WebView) screen.findViewById(R.id.ww_faq)).getLastLoadedUrl();
        // The asset prefix is stripped so the rest can be opened through AssetManager. open()
        // throws if no such asset exists.
        String name = url.replace("file:///android_asset/", "");
        InputStream in = screen.getAssets().open(name);
        // read() returns -1 on an empty asset, so this also fails for an empty page.
        assertTrue(in.read() > 0);
        in.close();
        return name;
    }

    @Test
    public void everyQuestionOpensItsHelpPageAndTheLastTheSampleWaves() throws Exception {
        HKQuestionActivity questions = Robolectric.buildActivity(HKQuestionActivity.class).setup().get();
        // Number 8 is not in this list; its page, usage_8.html, is checked through
        // HKFindHeartActivity below.
        for (int n : new int[] {1, 2, 3, 4, 5, 6, 7, 9}) {
            HKSettingTest.click(questions, "question_" + n);
            Intent i = shadowOf(questions).getNextStartedActivity();
            HKFAQActivity faq = Robolectric.buildActivity(HKFAQActivity.class, i).setup().get();
            assertEquals("usage_" + n + ".html", page(faq));
            // The expected title is looked up by reflection on the field setting_product_questionN
            // of R.string, so a missing string fails with NoSuchFieldException.
            assertEquals(questions.getString(R.string.class.getField("setting_product_question" + n).getInt(null)),
                    ((TextView) faq.findViewById(R.id.tv_title)).getText().toString());
        }
        HKSettingTest.click(questions, "question_10");
        Intent i = shadowOf(questions).getNextStartedActivity();
        assertEquals(HKWaveSampleActivity.class.getName(), i.getComponent().getClassName());
        // Building the sample screen from the started intent checks only that it sets up without
        // throwing.
        Robolectric.buildActivity(HKWaveSampleActivity.class, i).setup();
    }

    @Test
    public void findHeartPageOpensTheVideoOnTheSpeaker() throws Exception {
        HKFindHeartActivity find = Robolectric.buildActivity(HKFindHeartActivity.class).setup().get();
        assertEquals("usage_8.html", page(find));
        find.findViewById(R.id.iv_enter).performClick();
        Intent i = shadowOf(find).getNextStartedActivity();
        ActivityController<HKVideoActivity> video = Robolectric.buildActivity(HKVideoActivity.class, i).setup();
        assertEquals("android.resource://com.dalvotro/" + R.raw.wen,
                shadowOf((VideoView) video.get().findViewById(R.id.videoView)).getVideoURIString());
        AudioManager am = (AudioManager) find.getSystemService(Context.AUDIO_SERVICE);
        // While the video screen is running, audio is in call mode with the speakerphone on.
        assertEquals(AudioManager.MODE_IN_CALL, am.getMode());
        assertTrue(am.isSpeakerphoneOn());
        // Pausing and stopping the video screen puts the audio mode back to normal.
        video.pause().stop();
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
    }

    @Test
    public void aboutShowsTheVersionAndLinksToTheTerms() throws Exception {
        HKAboutActivity about = Robolectric.buildActivity(HKAboutActivity.class).setup().get();
        // HKTestEnv.screen gives the screen's text, which must include the version string.
        assertTrue(HKTestEnv.screen(about).contains("v1.6.2632"));
        about.findViewById(R.id.tv_service).performClick();
        Intent i = shadowOf(about).getNextStartedActivity();
        assertEquals("usage_sa.html", page(Robolectric.buildActivity(HKTermsServiceActivity.class, i).setup().get()));
    }
}

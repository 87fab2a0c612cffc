/*
 * Robolectric tests of the activation screen and the intro video. Each activation test starts
 * HKTestEnv's server, builds the activity and taps buttons through tap(). tap() waits for any
 * progress dialog to close and then reads the last alert's message. The checks cover input length
 * limits, the refusal of a serial and of a phone number, and that HKConfig stays unactivated
 * afterwards.
 */
package com.dalvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalvotro.Config.HKConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HKActivationTest {
    private HKActivationActivity mActivation;
    private EditText mInput;

    @Before
    public void setUp() {
        HKTestEnv.startServer();
        mActivation = Robolectric.buildActivity(HKActivationActivity.class).setup().get();
        mInput = (EditText) mActivation.findViewById(R.id.input_content);
    }

    /** Taps a button, waits out the request the app may send, and gives the message of the dialog that follows. */
    private String tap(int id) throws InterruptedException {
        mActivation.findViewById(id).performClick();
        // The dialog shown right after the click is taken as the wait dialog; if there is none,
        // the loop ends at once.
        Dialog wait = ShadowDialog.getLatestDialog();
        // Polls at most 1500 rounds of 20 ms, about 30 seconds, idling the main looper each round
        // so the request's callbacks can close the dialog.
        for (int t = 0; t < 1500 && wait != null && wait.isShowing(); t++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The latest alert dialog is read, so the message comes from whichever alert the click
        // finally produced.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private String text(int id) {
        return ((TextView) mActivation.findViewById(id)).getText().toString();
    }

    @Test
    public void emptySerialGetsTheInputMessage() throws Exception {
        // With nothing typed, the check fails locally with the input message.
        assertEquals(mActivation.getString(R.string.activation_invalid_input), tap(R.id.right_bt));
    }

    @Test
    public void wellFormedSerialIsRefusedAndTheAppStaysUnactivated() throws Exception {
        mInput.setText("12345678901234567890");
        // The field keeps at most 15 characters, so 20 typed digits are cut to the first 15.
        assertEquals("123456789012345", mInput.getText().toString());
        assertEquals(mActivation.getString(R.string.activation_invalid_serial), tap(R.id.right_bt));
        // After the refusal the screen still shows the serial summary, so it stays in serial mode.
        assertEquals(mActivation.getString(R.string.activation_serial_summary), text(R.id.top_text));
        assertFalse(HKConfig.getActivation());
    }

    @Test
    public void forgottenSerialWantsAFullPhoneNumberWhichIsRefused() throws Exception {
        // The left button switches to the forgotten-serial form, recognised by its bottom tip.
        mActivation.findViewById(R.id.left_bt).performClick();
        assertEquals(mActivation.getString(R.string.activation_forget_serial_tip), text(R.id.bottom_text));
        mInput.setText("1380000");
        // Seven digits are too few for a phone number and are rejected with the input message.
        assertEquals(mActivation.getString(R.string.activation_invalid_input), tap(R.id.right_bt));
        mInput.setText("138000000001234");
        // In this form the field keeps 11 characters, so the 15 typed digits are cut.
        assertEquals("13800000000", mInput.getText().toString());
        assertEquals(mActivation.getString(R.string.activation_invalid_phone), tap(R.id.right_bt));
        assertEquals(mActivation.getString(R.string.activation_forget_serial_tip), text(R.id.bottom_text));
        assertFalse(HKConfig.getActivation());
    }

    @Test
    public void introVideoLetsTheUserOnOnlyWhenItHasPlayed() {
        HKPreVideoActivity video = Robolectric.buildActivity(HKPreVideoActivity.class).setup().get();
        VideoView view = (VideoView) video.findViewById(R.id.videoView);
        assertEquals("android.resource://com.dalvotro/" + R.raw.heart, shadowOf(view).getVideoURIString());
        assertFalse(video.findViewById(R.id.btn_begin).isEnabled());
        // Pressing back before the video ends must not close the screen.
        video.onBackPressed();
        assertFalse(video.isFinishing());
        // Calling the completion listener with a null player stands for the video ending, which
        // lets the begin button finish the activity.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        video.findViewById(R.id.btn_begin).performClick();
        assertTrue(video.isFinishing());
    }
}

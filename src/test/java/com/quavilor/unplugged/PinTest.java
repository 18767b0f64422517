/*
 * Tests the PIN screen and the lock it enforces. type presses digit buttons through DIGITS, status
 * reads the prompt, and fromSettings opens the PIN screen with a settings entry's own intent. The
 * stored PIN is read back from unp.passcode.lock, where empty means no lock. The last two tests
 * check when a workspace screen coming to the front starts the PIN screen, and when it does not.
 */
package com.quavilor.unplugged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.view.WindowManager;
import android.widget.TextView;

import com.quavilor.unplugged.platform.android.PinViewActivity;
import com.quavilor.unplugged.platform.android.R;
import com.quavilor.unplugged.platform.android.UnpluggedPreferenceActivity;
import com.quavilor.unplugged.platform.android.WorkspaceActivity;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PinTest extends AppTest {
    /**
     * The index equals the digit, so DIGITS[c - '0'] finds the button for character c.
     */
    private static final int[] DIGITS = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
        R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9 };

    private static void type(PinViewActivity pin, String digits) {
        for (char c : digits.toCharArray()) {
            pin.findViewById(DIGITS[c - '0']).performClick();
        }
    }

    private static String status(PinViewActivity pin) {
        return ((TextView) pin.findViewById(R.id.statusMessage)).getText().toString();
    }

    /** The PIN screen as the settings' entry starts it. */
    @SuppressWarnings("deprecation")
    private PinViewActivity fromSettings(String key) {
        // Makes sure the bridge exists before the settings screen opens.
        bridge();
        // The entry's intent tells the PIN screen which flow to run, so it is taken from the
        // settings screen rather than built here.
        Preference entry = Robolectric.buildActivity(UnpluggedPreferenceActivity.class).setup().get().findPreference(key);
        return Robolectric.buildActivity(PinViewActivity.class, entry.getIntent()).setup().get();
    }

    private String lock() {
        return prefs().getString("unp.passcode.lock", "");
    }

    @Test
    public void setEnterAndReEnter() {
        PinViewActivity pin = fromSettings("enablePinPseudoPref");
        assertEquals(app.getString(R.string.enter_new_pin), status(pin));
        // Four digits complete an entry. The prompt moves from a new PIN to re-entering it, and a
        // match stores the PIN and closes the screen.
        type(pin, "1234");
        assertEquals(app.getString(R.string.re_enter_pin), status(pin));
        type(pin, "1234");
        assertEquals("1234", lock());
        assertTrue(pin.isFinishing());
    }

    @Test
    public void wrongReEntryAsksAgain() {
        PinViewActivity pin = fromSettings("enablePinPseudoPref");
        type(pin, "1234");
        // A mismatched re-entry stores nothing.
        type(pin, "4321");
        assertEquals(app.getString(R.string.pin_did_not_match_try_again), status(pin));
        assertEquals("", lock());
        // A digit followed by delete-back leaves the entry empty. A single matching entry then
        // stores 1234, so the first entry was kept after the mismatch.
        pin.findViewById(R.id.button1).performClick();
        pin.findViewById(R.id.buttonDeleteBack).performClick();
        type(pin, "1234");
        assertEquals("1234", lock());
    }

    @Test
    public void changeAfterTheOldPin() {
        bridge().setProperty("unp.passcode.lock", "1234");
        // Changing asks for the old PIN first, and a wrong one is refused.
        PinViewActivity pin = fromSettings("changePinPseudoPref");
        type(pin, "9999");
        assertEquals(app.getString(R.string.pin_did_not_match_try_again), status(pin));
        // The right old PIN leads to the new-PIN step, then the new PIN is entered twice.
        type(pin, "1234");
        assertEquals(app.getString(R.string.enter_new_pin), status(pin));
        type(pin, "5678");
        type(pin, "5678");
        assertEquals("5678", lock());
    }

    @Test
    public void clearAfterThePin() {
        bridge().setProperty("unp.passcode.lock", "1234");
        // With a PIN set, the enable entry turns the lock off once the current PIN is typed.
        PinViewActivity pin = fromSettings("enablePinPseudoPref");
        type(pin, "1234");
        assertEquals("", lock());
        assertTrue(pin.isFinishing());
    }

    @Test
    public void withoutAPinThereIsNothingToVerify() {
        Intent intent = new Intent(app, PinViewActivity.class);
        // With no check extra there is nothing to verify, and the screen finishes at once.
        assertTrue(Robolectric.buildActivity(PinViewActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void lockScreenWhenTheAppComesToTheFront() {
        bridge().setProperty("home.server", "localhost:8312");
        bridge().setProperty("unp.passcode.lock", "1234");
        WorkspaceActivity activity = Robolectric.buildActivity(WorkspaceActivity.class).setup().get();
        // With a lock set, the workspace starts the PIN screen with the stored PIN as its check
        // extra. FLAG_SECURE keeps the window content out of screenshots and the recents view.
        Intent lock = shadowOf(activity).getNextStartedActivity();
        assertEquals(PinViewActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals("1234", lock.getStringExtra("check"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        PinViewActivity pin = Robolectric.buildActivity(PinViewActivity.class, lock).setup().get();
        // Back does not dismiss the lock; only the right PIN closes it.
        pin.onBackPressed();
        assertFalse(pin.isFinishing());
        type(pin, "1234");
        assertTrue(pin.isFinishing());
    }

    @Test
    public void noLockScreenWithinTheDelayUnlessRequired() {
        bridge().setProperty("home.server", "localhost:8312");
        bridge().setProperty("unp.passcode.lock", "1234");
        ActivityController<WorkspaceActivity> controller = Robolectric.buildActivity(WorkspaceActivity.class).setup();
        // Takes the lock start from setup off the queue, so the next check sees only new starts.
        shadowOf(controller.get()).getNextStartedActivity();
        // A quick stop and restart stays inside the delay, so no PIN screen starts. Setting
        // unp.passcode.required makes the same cycle lock again.
        controller.pause().stop().restart().resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        bridge().setProperty("unp.passcode.required", "true");
        controller.pause().stop().restart().resume();
        assertEquals(PinViewActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }
}

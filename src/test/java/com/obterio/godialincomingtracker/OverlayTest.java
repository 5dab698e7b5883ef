/*
 * Runs under the plain Robolectric runner, so the app is the personal one, com.obterio.godial,
 * which reads callers from its local database. Each test grants the permissions, enables the
 * receiver and stores Host's contacts, then rings and acts on the overlay.
 */
package com.obterio.godialincomingtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The overlay that a ringing call shows, in the personal app. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    @Before
    public void setUp() throws Exception {
        Host.grant();
        Host.enable(true);
        Host.storeContacts(Host.contacts());
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void dismissDisposeAndANewCallRemoveTheOverlay() {
        Host.ring("5559876543");
        Host.button(Host.overlays().get(0), 1).performClick();
        assertTrue(Host.overlays().isEmpty());

        // A second ring while an overlay is up replaces it: only one overlay stays, and it shows
        // the later caller.
        Host.ring("5559876543");
        Host.ring("+1 (555) 123-4567");
        assertEquals(1, Host.overlays().size());
        assertEquals("Ann Lee", Host.shown(Host.overlays().get(0)).get(0));

        Host.button(Host.overlays().get(0), 0).performClick();
        assertTrue(Host.overlays().isEmpty());
        Intent dispose = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dispose.getAction());
        assertEquals("godialpersonal://disposeCall/+1 (555) 123-4567", dispose.getDataString());
        // The personal app uses the godialpersonal scheme. assertEquals compares the whole flag
        // set, so exactly NEW_TASK and CLEAR_TOP must be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, dispose.getFlags());
    }

    @Test
    public void everyDragFollowsTheFinger() {
        Host.ring("5559876543");
        View overlay = Host.overlays().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        drag(overlay, 200, 300, 260, 360);
        // Each move adds the finger's offset to the window position: 260 minus 200 takes x from 0
        // to 60, and 360 minus 300 takes y to 60.
        assertEquals(60, params.x);
        assertEquals(60, params.y);
        drag(overlay, 100, 100, 90, 110);
        // The second drag starts from the moved position rather than from zero: 60 plus (90 minus
        // 100) is 50, and 60 plus (110 minus 100) is 70.
        assertEquals(50, params.x);
        assertEquals(70, params.y);
    }

    /**
     * Down, one move and up, at event times 0, 10 and 20.
     */
    private static void drag(View overlay, float fromX, float fromY, float toX, float toY) {
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void withoutTheOverlayPermissionThePermissionPageOpens() {
        ShadowSettings.setCanDrawOverlays(false);
        Host.ring("+15551234567");
        assertTrue(Host.overlays().isEmpty());
        // Instead of an overlay, the receiver opens the overlay permission page for this package
        // and shows a toast.
        Intent page = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, page.getAction());
        assertEquals("package:com.obterio.godial", page.getDataString());
        assertEquals("Please grant the permission to enable floating widget.", ShadowToast.getTextOfLatestToast());
    }
}

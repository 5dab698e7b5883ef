/*
 * Runs as the personal app, which reads callers from the table that Host.storeContacts writes. The
 * broadcast idles the main looper, so each overlay is already shown when ring returns, and no
 * await is needed.
 */
package com.obterio.godialincomingtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The personal app (the manifest's package) looks the caller up in its local database. */
@RunWith(RobolectricTestRunner.class)
public class PersonalLookupTest {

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
    public void ringingShowsTheMatchingContact() {
        Host.ring("+1 (555) 123-4567");
        assertEquals(1, Host.overlays().size());
        assertEquals(Arrays.asList("Ann Lee", "+1 (555) 123-4567", "Interested"), Host.shown(Host.overlays().get(0)));

        Host.ring("5559876543");
        // A contact without a dispo shows No Disposition, and a caller not in the table shows
        // Unknown and NEW.
        assertEquals(Arrays.asList("Bob Roy", "5559876543", "No Disposition"), Host.shown(Host.overlays().get(0)));

        Host.ring("5550000000");
        assertEquals(Arrays.asList("Unknown", "5550000000", "NEW"), Host.shown(Host.overlays().get(0)));
    }

    @Test
    public void gatesKeepTheReceiverQuiet() {
        // Neither an idle state nor a ringing broadcast without a number shows an overlay.
        Host.broadcast(Host.phoneState(TelephonyManager.EXTRA_STATE_IDLE, "5551234567"));
        Host.broadcast(Host.phoneState(TelephonyManager.EXTRA_STATE_RINGING, null));
        assertTrue(Host.overlays().isEmpty());

        shadowOf(Host.app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Host.ring("5551234567");
        assertTrue(Host.overlays().isEmpty());

        Host.grant();
        Host.enable(false);
        Host.ring("5551234567");
        assertTrue(Host.overlays().isEmpty());
        // Across all four gates no activity was started either, so none of them opened the overlay
        // permission page.
        assertTrue(shadowOf(Host.app()).getNextStartedActivity() == null);
    }
}

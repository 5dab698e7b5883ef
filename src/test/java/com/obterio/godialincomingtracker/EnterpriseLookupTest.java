/*
 * Runs as the enterprise app, which AppRunner picks from the Enterprise prefix, so the receiver
 * looks callers up over HTTP. The server that ContactsApiStub runs holds the token secret and
 * Host's two contacts, and its URL is stored as apiUrl before init.
 */
package com.obterio.godialincomingtracker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.apache.cordova.CordovaWebView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

import contactsapi.ContactsApiStub;

/** The enterprise app looks the caller up through the contacts API, here its stand-in in stubs/. */
@RunWith(AppRunner.class)
public class EnterpriseLookupTest {

    private ContactsApiStub api;
    private CordovaWebView webView;

    @Before
    public void setUp() throws Exception {
        Host.grant();
        api = new ContactsApiStub("secret", Host.contacts());
        Host.app().getSharedPreferences("Godialincoming", Context.MODE_PRIVATE).edit().putString("apiUrl", api.url()).commit();
        webView = Host.frontend();
    }

    @After
    public void tearDown() {
        Host.reset();
        api.stop();
    }

    private static void assertShown(String... expected) throws InterruptedException {
        // The answer arrives off the main looper, so await idles until the overlay shows. await
        // returns false on timeout instead of failing, which is why the assert after it is needed.
        Host.await(() -> Host.overlays().size() == 1 && Host.shown(Host.overlays().get(0)).equals(Arrays.asList(expected)));
        assertEquals(Arrays.asList(expected), Host.shown(Host.overlays().get(0)));
    }

    @Test
    public void ringingShowsTheContactThatTheApiFinds() throws Exception {
        assertEquals("com.obterio.godialent", Host.app().getPackageName());
        Host.exec(webView, "init", "Godialincoming1", "[true, \"secret\", \"7\"]");

        Host.ring("+1 (555) 123-4567");
        assertShown("Ann Lee", "+1 (555) 123-4567", "Interested");
        // The rung number reaches the server as the digits 5551234567, which Ann's stored
        // +15551234567 ends with.
        assertEquals("5551234567", api.requests.get(0).get("phone"));
        assertEquals("secret", api.requests.get(0).get("access_token"));
        Host.button(Host.overlays().get(0), 0).performClick();
        Intent dispose = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("godial://disposeCall/+1 (555) 123-4567", dispose.getDataString());

        Host.ring("5559876543");
        // Bob has no dispo and is shown here as NEW, where the personal app shows No Disposition.
        assertShown("Bob Roy", "5559876543", "NEW");
        Host.ring("5550000000");
        assertShown("Unknown", "5550000000", "NEW");
        // init's NO_RESULT and the two contacts found: the unknown caller sends nothing.
        assertEquals(3, Host.received(webView, "Godialincoming1").size());
    }

    @Test
    public void aWrongTokenShowsNothing() throws Exception {
        Host.exec(webView, "init", "Godialincoming1", "[true, \"stale\", \"7\"]");
        Host.ring("5551234567");
        // The stale token gets 401. Once the request is in, a second's sleep and a looper idle
        // give a late answer time to show an overlay before the test asserts that none did.
        assertTrue(Host.await(() -> !api.requests.isEmpty()));
        Thread.sleep(1000);
        shadowOf(getMainLooper()).idle();
        assertTrue(Host.overlays().isEmpty());
        assertEquals(1, Host.received(webView, "Godialincoming1").size());
    }
}

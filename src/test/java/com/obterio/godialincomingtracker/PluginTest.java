/*
 * Calls the plug-in as the frontend does, through a PluginManager built from config.xml, and
 * checks what reaches the mocked web view under each callback id. Host.enable is never called
 * here, so the rings after init show that init's stored enabled flag is what turns the receiver
 * on.
 */
package com.obterio.godialincomingtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The frontend turns the helper on through the plug-in, and every later call's event reaches it. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    @After
    public void tearDown() {
        // Drops the callback that init keeps statically, so calls in later tests don't report to
        // this test's web view.
        Host.reset();
    }

    @Test
    public void initStoresTheSettingsAndKeepsTheCallbackForEveryCall() throws Exception {
        Host.grant();
        Host.storeContacts(Host.contacts());
        CordovaWebView webView = Host.frontend();
        Host.exec(webView, "init", "Godialincoming1", "[true, \"secret\", \"42\"]");

        SharedPreferences preferences = Host.app().getSharedPreferences("Godialincoming", Context.MODE_PRIVATE);
        assertTrue(preferences.getBoolean("enabled", false));
        assertEquals("secret", preferences.getString("token", null));
        assertEquals("42", preferences.getString("companyId", null));

        Host.ring("+15551234567");
        Host.ring("5559876543");
        List<PluginResult> results = Host.received(webView, "Godialincoming1");
        // There is one NO_RESULT from init, then one OK for each found caller, and all of them
        // keep the callback open.
        assertEquals(3, results.size());
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), results.get(0).getStatus());
        for (PluginResult result : results) {
            assertTrue(result.getKeepCallback());
        }
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(1).getStatus());
        assertEquals("{\"name\":\"Ann Lee\",\"number\":\"+15551234567\",\"dispo\":\"Interested\"}", results.get(1).getMessage());
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(2).getStatus());
        // Bob has no dispo, so the event carries No Disposition, as the overlay does.
        assertEquals("{\"name\":\"Bob Roy\",\"number\":\"5559876543\",\"dispo\":\"No Disposition\"}", results.get(2).getMessage());
    }

    @Test
    public void anUnknownActionIsInvalid() {
        CordovaWebView webView = Host.frontend();
        Host.exec(webView, "start", "Godialincoming2", "[]");
        List<PluginResult> results = Host.received(webView, "Godialincoming2");
        assertEquals(1, results.size());
        // execute returns false for any action but init, and the PluginManager reports that as
        // INVALID_ACTION.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), results.get(0).getStatus());
    }
}

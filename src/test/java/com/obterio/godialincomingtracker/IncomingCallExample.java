package com.obterio.godialincomingtracker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import contactsapi.ContactsApiStub;

/**
 * The start: one incoming call, with the host's part done as the app that -Dapp names does it
 * (personal, the default, or enterprise). -Dnumber gives the incoming number, -Dcontacts a JSON
 * array of contacts (name, phone, dispo where given), by default example/contacts.json. The README's
 * commands run it; its name keeps it out of the plain test run.
 */
@RunWith(AppRunner.class)
public class IncomingCallExample {

    @Test
    public void incomingCall() throws Exception {
        String number = System.getProperty("number", "+1 (555) 123-4567");
        String file = System.getProperty("contacts", "example/contacts.json");
        JSONArray contacts = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        String packageName = Host.app().getPackageName();

        // Put the contacts where the app reads them.
        ContactsApiStub api = null;
        if ("com.obterio.godialent".equals(packageName)) {
            api = new ContactsApiStub("example-token", contacts);
            Host.app().getSharedPreferences("Godialincoming", Context.MODE_PRIVATE).edit().putString("apiUrl", api.url()).commit();
            System.out.println("Contacts API stand-in at " + api.url());
        } else {
            Host.storeContacts(contacts);
        }

        Host.grant();
        CordovaWebView frontend = Host.frontend();
        Host.exec(frontend, "init", "Godialincoming1", "[true, \"example-token\", \"1\"]");
        System.out.println(packageName + ": incoming call from " + number + ", " + contacts.length() + " contacts from " + file);
        Host.ring(number);

        if (!Host.await(() -> !Host.overlays().isEmpty())) {
            System.out.println("Overlay: none");
        } else {
            View overlay = Host.overlays().get(0);
            System.out.println("Overlay: name, number, dispo = " + Host.shown(overlay));
            String received = "nothing";
            for (PluginResult result : Host.received(frontend, "Godialincoming1")) {
                if (result.getStatus() == PluginResult.Status.OK.ordinal()) {
                    received = result.getMessage();
                }
            }
            System.out.println("Frontend received: " + received);
            Host.button(overlay, 0).performClick();
            System.out.println("DISPOSE opens: " + shadowOf(Host.app()).getNextStartedActivity().getDataString());
        }
        Host.reset();
        if (api != null) {
            api.stop();
        }
    }
}

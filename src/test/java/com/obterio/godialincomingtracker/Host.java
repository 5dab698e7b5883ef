package com.obterio.godialincomingtracker;

import static android.os.Looper.getMainLooper;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.mockito.ArgumentCaptor;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host's part of the jobs, as Android and the user do it, for the tests and the example. */
final class Host {

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants what a user grants: reading the phone state and drawing over apps. */
    static void grant() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Stores enabled as the plug-in's init does. */
    static void enable(boolean enabled) {
        app().getSharedPreferences("Godialincoming", Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled).commit();
    }

    /** Two contacts as the apps keep them: one with a dispo, one without. */
    static JSONArray contacts() throws JSONException {
        return new JSONArray("[{\"name\":\"Ann Lee\",\"phone\":\"+15551234567\",\"dispo\":\"Interested\"},"
                + "{\"name\":\"Bob Roy\",\"phone\":\"5559876543\"}]");
    }

    /** Writes the contacts as the personal app's frontend store does: one compact JSON row each. */
    static void storeContacts(JSONArray contacts) throws JSONException {
        SQLiteDatabase db = app().openOrCreateDatabase("contacts", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS \"by-sequence\" (seq INTEGER PRIMARY KEY, json TEXT)");
        for (int i = 0; i < contacts.length(); i++) {
            db.execSQL("INSERT INTO \"by-sequence\" (json) VALUES (?)", new Object[]{contacts.getJSONObject(i).toString()});
        }
        db.close();
    }

    /** A web view that stands for the app's frontend: it receives what the plug-in sends. */
    static CordovaWebView frontend() {
        CordovaWebView webView = mock(CordovaWebView.class);
        when(webView.getContext()).thenReturn(app());
        return webView;
    }

    /** Calls the plug-in as the frontend does, through the PluginManager built from res/xml/config.xml. */
    static void exec(CordovaWebView webView, String action, String callbackId, String args) {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(app());
        new PluginManager(webView, null, parser.getPluginEntries()).exec("Godialincoming", action, callbackId, args);
    }

    /** What the frontend received under the callback id, in order. */
    static List<PluginResult> received(CordovaWebView webView, String callbackId) {
        ArgumentCaptor<PluginResult> results = ArgumentCaptor.forClass(PluginResult.class);
        verify(webView, atLeast(0)).sendPluginResult(results.capture(), eq(callbackId));
        return results.getAllValues();
    }

    static Intent phoneState(String state, String number) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    /** Sends the broadcast to the receiver that the manifest declares, as Android does. */
    static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
    }

    static void ring(String number) {
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, number));
    }

    /** Lets the main looper run until the condition holds or ten seconds have passed. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** The views in the WindowManager: the overlays that are shown. */
    static List<View> overlays() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** The overlay's name, number and dispo. */
    static List<String> shown(View overlay) {
        ViewGroup view = (ViewGroup) overlay;
        return Arrays.asList(text(view.getChildAt(2)), text(view.getChildAt(3)), text(view.getChildAt(4)));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** DISPOSE at 0, DISMISS at 1. */
    static View button(View overlay, int index) {
        return ((ViewGroup) ((ViewGroup) overlay).getChildAt(5)).getChildAt(index);
    }

    /**
     * Closes the overlay through its DISMISS button and drops the frontend's callback: both are
     * static in the receiver and outlive a test.
     */
    static void reset() {
        for (View overlay : overlays().toArray(new View[0])) {
            button(overlay, 1).performClick();
        }
        Godialincomingservice.setCallbackContext(null);
    }
}

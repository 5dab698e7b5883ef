/*
 * Reacts to incoming-call broadcasts by looking up the caller and showing a draggable overlay card
 * with the caller's name, number and disposition. When the receiver gets a phone-state change
 * while ringing, and the stored "enabled" flag is on, it picks a lookup by the app's package name.
 * For the first known package it runs a remote HTTP query through Volley. For the second it runs a
 * query against a local SQLite database. Both lookups end in showFloatingWidget and, when a
 * Cordova callback is registered, in an "incomingCall" event sent through sendEventToFrontend. The
 * static callback and the static overlay view are shared by every receiver instance.
 */
package com.obterio.godialincomingtracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android creates a fresh receiver for each broadcast, so any state that must outlive one
 * onReceive call is kept in static fields.
 */
public class Godialincomingservice extends BroadcastReceiver {

    /**
     * Set from outside through setCallbackContext; while it is null, lookups still show the
     * overlay but send no events, and errors from onReceive are only logged.
     */
    private static CallbackContext callbackContext;
    private static final String TAG = "GODIAL";
    /**
     * Holds the overlay currently attached to the WindowManager, or null. Every removal path sets
     * it back to null, and showFloatingWidget removes any existing overlay first, so at most one
     * card is on screen at a time.
     */
    private static RelativeLayout floatingWidgetView;

    /**
     * Replaces the shared callback for all later broadcasts; the last caller wins.
     */
    public static void setCallbackContext(CallbackContext context) {
        callbackContext = context;
    }

    /**
     * Opens the app's main activity, resolving its class by reflection from the package name. An
     * unrecognised package only logs and returns, and a missing class is logged instead of thrown.
     */
    private void startMainActivity(Context context) {
        try {
            String packageName = context.getPackageName();
            String activityName;
            if ("com.obterio.godialent".equals(packageName)) {
                activityName = "com.obterio.godialent.MainActivity";
            } else if ("com.obterio.godial".equals(packageName)) {
                activityName = "com.obterio.godial.MainActivity";
            } else {
                Log.e(TAG, "Unknown package: " + packageName);
                return;
            }
            Class<?> activityClass = Class.forName(activityName);
            Intent intent = new Intent(context, activityClass);
            // Needed because the passed context is not an Activity, and starting an activity from
            // such a context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "MainActivity class not found: " + e.getMessage(), e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Receiver start");

        try {
            // Check if READ_PHONE_STATE permission is granted
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Permission READ_PHONE_STATE not granted");
                // Without this permission the broadcast would not carry the state or number extras
                // the rest of the method relies on.
                return;
            } else {
                Log.d(TAG, "Permission READ_PHONE_STATE granted");
            }

            // Check if the action is a phone state change
            if (intent.getAction() != null && intent.getAction().equals("android.intent.action.PHONE_STATE")) {
                Log.d(TAG, "Phone state change detected");

                // Get SharedPreferences from Application Context
                SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("Godialincoming", Context.MODE_PRIVATE);
                // The defaults leave the feature off and the credentials empty until something
                // writes these keys to the "Godialincoming" preferences.
                boolean enabled = sharedPreferences.getBoolean("enabled", false);
                String token = sharedPreferences.getString("token", "");
                String companyId = sharedPreferences.getString("companyId", "");

                if (enabled) {
                    String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                    // Only the ringing state starts a lookup; off-hook and idle broadcasts fall
                    // through and do nothing.
                    if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                        // The number extra can be missing or empty on some broadcasts, and those
                        // broadcasts are skipped, so normalizePhoneNumber never receives null from
                        // here.
                        String phoneNumber = intent.getStringExtra("incoming_number");
                        if (phoneNumber != null && !phoneNumber.isEmpty()) {
                            String packageName = context.getPackageName();
                            Log.d(TAG, "Detected package: " + packageName);
                            // The package name selects the lookup: the first known package queries
                            // the remote API with the stored token and companyId, and the second
                            // searches the local database.
                            if ("com.obterio.godialent".equals(packageName)) {
                                Log.d(TAG, "Detected GoDial Enterprise");
                                callGoDial(context, phoneNumber, token, companyId);
                            } else if ("com.obterio.godial".equals(packageName)) {
                                Log.d(TAG, "Detected GoDial Personal");
                                callGoDialPersonal(context, phoneNumber);
                            } else {
                                Log.e(TAG, "Unknown package: " + packageName);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in onReceive: " + e.getMessage(), e);
            if (callbackContext != null) {
                callbackContext.error("Error in onReceive: " + e.getMessage());
            }
        }
    }

    /**
     * Strips every non-digit and keeps only the last ten digits. Example: "+1 (555) 123-4567"
     * becomes "15551234567", which has 11 digits, so "5551234567" is returned. Input with no
     * digits gives "", and input shorter than ten digits is returned as is.
     */
    private String normalizePhoneNumber(String phoneNumber) {
        String cleaned = phoneNumber.replaceAll("\\D", "");
        if (cleaned.length() > 10) {
            return cleaned.substring(cleaned.length() - 10);
        }
        return cleaned;
    }

    /**
     * Sends an asynchronous GET request to the configured API with the normalized number and shows
     * the overlay when the response arrives. The method returns as soon as the request is queued.
     */
    private void callGoDial(Context context, String phoneNumber, String token, String companyId) {
        String normalizedPhoneNumber = normalizePhoneNumber(phoneNumber);
        try {
            RequestQueue queue = Volley.newRequestQueue(context);
            // Each call starts its own queue; its dispatcher threads stop once the call's request
            // has finished, whether it succeeded or failed.
            queue.addRequestFinishedListener(request -> queue.stop());
            // The base URL comes from the "apiUrl" preference, with a built-in default when that
            // key is unset. Only the normalized number goes into the query.
            String url = context.getApplicationContext().getSharedPreferences("Godialincoming", Context.MODE_PRIVATE).getString("apiUrl", "https://api.contacts.example") + "/meta/api/contacts/findByPhone?phone=" + normalizedPhoneNumber;
            Log.d(TAG, "Launching API Request: " + url);
            // The token is appended after the log line, so the logged URL never includes it.
            url += "&access_token=" + token;

            // Volley delivers both callbacks on the main thread, which is where the overlay window
            // must be added.
            StringRequest sr = new StringRequest(
                    Request.Method.GET,
                    url,
                    response -> {
                        try {
                            // A body of exactly "false", after trimming whitespace, means no
                            // contact matched. Any other body must be a JSON object, or the catch
                            // below logs the error and no overlay is shown.
                            if (!response.trim().equals("false")) {
                                JSONObject contact = new JSONObject(response);
                                String name = contact.optString("name", "Unknown");
                                String dispo = contact.optString("dispo", "NEW");

                                Log.d(TAG, "Displaying floating widget");
                                showFloatingWidget(name, phoneNumber, dispo, context);

                                // The no-contact branch below shows the card but sends no event,
                                // so the frontend hears only about matched contacts.
                                if (callbackContext != null) {
                                    JSONObject eventData = new JSONObject();
                                    eventData.put("name", name);
                                    eventData.put("number", phoneNumber);
                                    eventData.put("dispo", dispo);
                                    sendEventToFrontend("incomingCall", eventData);
                                }
                            } else {
                                Log.e(TAG, "No contact found for the given phone number");
                                showFloatingWidget("Unknown", phoneNumber, "NEW", context);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Error parsing JSON response: " + e.getMessage(), e);
                        }
                    },
                    error -> Log.e(TAG, "API Request error: " + error.toString()));

            // Each attempt waits up to 30 seconds, with Volley's default retry count and backoff
            // multiplier.
            sr.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));

            queue.add(sr);
        } catch (Exception e) {
            Log.e(TAG, "Error in callGoDial: " + e.getMessage(), e);
        }
    }

    /**
     * Searches the app's local "contacts" SQLite database synchronously, on the receiver's thread,
     * for a stored JSON document whose phone field ends in the caller's number. It then shows the
     * same overlay as the remote path.
     */
    private void callGoDialPersonal(Context context, String phoneNumber) {
        String normalizedPhoneNumber = normalizePhoneNumber(phoneNumber);
        Log.e(TAG, "Normalized incoming number: " + normalizedPhoneNumber);

        try {
            String dbPath = context.getDatabasePath("contacts").getPath();
            // Opening read-only fails if the database file does not exist, and the outer catch
            // only logs that failure.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
            Cursor cursor = null;
            
            try {
                // The LIKE patterns require the "phone" value to end with the digits followed by
                // its closing quote. The normalized pattern lets a stored "+15551234567" match an
                // incoming "5551234567", and the raw pattern catches numbers stored exactly as the
                // broadcast gave them.
                cursor = db.rawQuery(
                        "SELECT json FROM \"by-sequence\" WHERE json LIKE ? OR json LIKE ?",
                        new String[]{"%\"phone\":\"%" + normalizedPhoneNumber + "\"%", "%\"phone\":\"%" + phoneNumber + "\"%"}
                );
            
                // Only the first matching row is used. The query has no ORDER BY, so when several
                // documents match, which one wins is not defined.
                if (cursor.moveToFirst()) {
                    String jsonData = cursor.getString(cursor.getColumnIndex("json"));
                    JSONObject contact = new JSONObject(jsonData);
                    String name = contact.optString("name", "Unknown");
                    // The default here is "No Disposition", unlike "NEW" in the remote path, so
                    // the card text differs between the two lookups when the field is absent.
                    String dispo = contact.optString("dispo", "No Disposition");
    
                    Log.e(TAG, "Displaying widget");
                    showFloatingWidget(name, phoneNumber, dispo, context);
    
                    if (callbackContext != null) {
                        JSONObject eventData = new JSONObject();
                        eventData.put("name", name);
                        eventData.put("number", phoneNumber);
                        eventData.put("dispo", dispo);
                        sendEventToFrontend("incomingCall", eventData);
                    }
                } else {
                    Log.e(TAG, "Displaying widget without name");
                    showFloatingWidget("Unknown", phoneNumber, "NEW", context);
                    Log.e(TAG, "No contact found for the given phone number");
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing JSON response: " + e.getMessage(), e);
            } finally {
                // Closed also when the query or the overlay throws; the outer catch only logs.
                if (cursor != null) {
                    cursor.close();
                }
                // Closed on every path once the open succeeded, so each broadcast opens and
                // releases its own handle.
                db.close();
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error in callGoDial: " + e.getMessage(), e);
        }
    }

    /**
     * Builds the caller card in code and attaches it to the WindowManager as an overlay window.
     * Dismiss and dispose buttons remove it, and touching its background drags it around the
     * screen.
     */
    private void showFloatingWidget(String name, String phoneNumber, String dispo, Context context) {
        // Without overlay permission, the method opens the system settings screen for this package
        // and shows a toast. This call's card is dropped rather than shown after the permission is
        // granted.
        if (!Settings.canDrawOverlays(context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            Toast.makeText(context, "Please grant the permission to enable floating widget.", Toast.LENGTH_LONG).show();
            return;
        }
    
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    
        // Get package name
        String packageName = context.getPackageName();
    
        // Dynamically get the resource IDs
        int appIconId = context.getResources().getIdentifier("ic_launcher", "mipmap", packageName);
        // getIdentifier returns 0 when a resource is missing; the icon and background then fall
        // back to whatever the platform does for resource id 0.
        int bgResourceId = context.getResources().getIdentifier("floating_widget_bg", "drawable", packageName);
    
        // Removes the previous caller's card before building a new one, so a second ringing call
        // replaces the first card instead of stacking on it.
        if (floatingWidgetView != null) {
            windowManager.removeView(floatingWidgetView);
            floatingWidgetView = null;
        }
    
        floatingWidgetView = new RelativeLayout(context);
        // Padding, height, icon size and margins are raw pixels, not dp, so the card's proportions
        // change with screen density.
        floatingWidgetView.setPadding(20, 20, 20, 20);
        floatingWidgetView.setMinimumHeight(300);
        floatingWidgetView.setBackground(context.getDrawable(bgResourceId));
        floatingWidgetView.setElevation(10);
    
        // Generated ids let the RelativeLayout rules below refer to sibling views. They form a
        // chain: header, then name, then number, then disposition, then the buttons, with the text
        // views placed right of the icon.
        int appIconViewId = View.generateViewId();
        int headerTextViewId = View.generateViewId();
        int nameTextViewId = View.generateViewId();
        int phoneNumberTextViewId = View.generateViewId();
        int dispoTextViewId = View.generateViewId();
    
        ImageView appIcon = new ImageView(context);
        appIcon.setImageResource(appIconId);
        appIcon.setId(appIconViewId);
        RelativeLayout.LayoutParams appIconParams = new RelativeLayout.LayoutParams(100, 100);
        appIconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        appIconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        appIconParams.setMargins(0, 0, 20, 0);
        floatingWidgetView.addView(appIcon, appIconParams);
    
        TextView headerText = new TextView(context);
        headerText.setText("GoDial Incoming Call Helper");
        headerText.setTextColor(Color.WHITE);
        headerText.setTextSize(18);
        headerText.setTypeface(Typeface.DEFAULT_BOLD);
        headerText.setId(headerTextViewId);
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headerParams.addRule(RelativeLayout.RIGHT_OF, appIconViewId);
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        headerParams.setMargins(0, 0, 0, 10);
        floatingWidgetView.addView(headerText, headerParams);
    
        TextView nameText = new TextView(context);
        nameText.setText(name);
        nameText.setTextColor(Color.WHITE);
        nameText.setTextSize(16);
        nameText.setId(nameTextViewId);
        RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        nameParams.addRule(RelativeLayout.BELOW, headerTextViewId);
        nameParams.addRule(RelativeLayout.RIGHT_OF, appIconViewId);
        floatingWidgetView.addView(nameText, nameParams);
    
        TextView phoneNumberText = new TextView(context);
        phoneNumberText.setText(phoneNumber);
        phoneNumberText.setTextColor(Color.LTGRAY);
        phoneNumberText.setTextSize(14);
        phoneNumberText.setId(phoneNumberTextViewId);
        RelativeLayout.LayoutParams phoneNumberParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        phoneNumberParams.addRule(RelativeLayout.BELOW, nameTextViewId);
        phoneNumberParams.addRule(RelativeLayout.RIGHT_OF, appIconViewId);
        floatingWidgetView.addView(phoneNumberText, phoneNumberParams);
    
        TextView dispoText = new TextView(context);
        dispoText.setText(dispo);
        dispoText.setTextColor(Color.GREEN);
        dispoText.setTextSize(14);
        dispoText.setId(dispoTextViewId);
        RelativeLayout.LayoutParams dispoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        dispoParams.addRule(RelativeLayout.BELOW, phoneNumberTextViewId);
        dispoParams.addRule(RelativeLayout.RIGHT_OF, appIconViewId);
        floatingWidgetView.addView(dispoText, dispoParams);
    
        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.addRule(RelativeLayout.BELOW, dispoTextViewId);
        buttonLayout.setPadding(10, 10, 10, 10);
        floatingWidgetView.addView(buttonLayout, buttonLayoutParams);
    
        Button disposeButton = new Button(context);
        disposeButton.setText("DISPOSE");
        disposeButton.setTextColor(Color.WHITE);
        disposeButton.setBackgroundColor(Color.parseColor("#28a745"));
        disposeButton.setTextSize(14);
        // A width of 0 with weight 1 on both buttons splits the row into two equal halves.
        LinearLayout.LayoutParams disposeButtonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        disposeButtonParams.setMargins(5, 0, 5, 0);
        buttonLayout.addView(disposeButton, disposeButtonParams);
    
        Button dismissButton = new Button(context);
        dismissButton.setText("DISMISS");
        dismissButton.setTextColor(Color.WHITE);
        dismissButton.setBackgroundColor(Color.parseColor("#dc3545"));
        dismissButton.setTextSize(14);
        LinearLayout.LayoutParams dismissButtonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        dismissButtonParams.setMargins(5, 0, 5, 0);
        buttonLayout.addView(dismissButton, dismissButtonParams);
    
        // Clearing the static field keeps the next showFloatingWidget call from trying to remove a
        // view that is already detached.
        dismissButton.setOnClickListener(v -> {
            windowManager.removeView(floatingWidgetView);
            floatingWidgetView = null;
        });
    
        // Opens a disposeCall deep link carrying the raw, not normalized, number. The first
        // package uses the "godial" scheme and the second the "godialpersonal" scheme, and any
        // other package leaves the card open.
        disposeButton.setOnClickListener(v -> {
            Intent intent;
            if ("com.obterio.godialent".equals(packageName)) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("godial://disposeCall/" + phoneNumber));
            } else if ("com.obterio.godial".equals(packageName)) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("godialpersonal://disposeCall/" + phoneNumber));
            } else {
                Log.e(TAG, "Unknown package: " + packageName);
                return;
            }
            // NEW_TASK is needed when starting from a non-Activity context. CLEAR_TOP brings an
            // existing instance of the target activity forward instead of stacking another copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            // The card is removed only after the link is launched, so the unknown-package return
            // above leaves it on screen.
            windowManager.removeView(floatingWidgetView);
            floatingWidgetView = null;
        });
    
        // The width is 90% of the display width, for example 972 px on a 1080 px display, and the
        // height wraps the content.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            (int) (context.getResources().getDisplayMetrics().widthPixels * 0.9),
            WindowManager.LayoutParams.WRAP_CONTENT,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            PixelFormat.TRANSLUCENT);
    
        // With CENTER gravity, x and y are offsets from the screen centre. Both start at 0, so the
        // card first appears centred.
        params.gravity = Gravity.CENTER;
        params.windowAnimations = android.R.style.Animation_Translucent;
        windowManager.addView(floatingWidgetView, params);
    
        // Drags the whole window by moving its layout offsets to follow the finger.
        floatingWidgetView.setOnTouchListener(new View.OnTouchListener() {
            private int initialX, initialY;
            private float initialTouchX, initialTouchY;
    
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The window offset and the raw screen position are recorded at
                        // touch-down, and each move is measured from them rather than from the
                        // previous move event.
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Example: a press at raw (500, 800) with x = 0 and y = 0, followed by a
                        // move to (560, 750), gives x = 60 and y = -50. The card shifts 60 px
                        // right and 50 px up from the centre.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        windowManager.updateViewLayout(floatingWidgetView, params);
                        return true;
                }
                // Other actions, such as ACTION_UP, are not consumed.
                return false;
            }
        });
    }

    /**
     * Sends the data as a successful plugin result with keep-callback set, so the same callback
     * stays open for later incoming calls instead of closing after the first one.
     */
    private void sendEventToFrontend(String eventName, JSONObject data) {
        if (callbackContext != null) {
            Log.d(TAG, "Sending event to frontend: " + eventName + " with data: " + data.toString());
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        } else {
            Log.e(TAG, "CallbackContext is null, cannot send event");
        }
    }
}

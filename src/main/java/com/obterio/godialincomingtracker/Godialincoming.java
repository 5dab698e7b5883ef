package com.obterio.godialincomingtracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The frontend's way in, registered in res/xml/config.xml as the feature Godialincoming. Cordova
 * creates it when the frontend first calls the feature.
 */
public class Godialincoming extends CordovaPlugin {

    private static final String TAG = "GODIAL";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (!"init".equals(action)) {
            return false;
        }

        // Arguments: [enabled, token, companyId]. Godialincomingservice reads them from the same
        // preferences file on every broadcast.
        SharedPreferences sharedPreferences = webView.getContext().getSharedPreferences("Godialincoming", Context.MODE_PRIVATE);
        sharedPreferences.edit()
                .putBoolean("enabled", args.getBoolean(0))
                .putString("token", args.getString(1))
                .putString("companyId", args.getString(2))
                .apply();
        Log.d(TAG, "Plugin init, enabled: " + args.getBoolean(0));

        Godialincomingservice.setCallbackContext(callbackContext);
        // No result yet: keeping the callback lets the events of later calls reach it.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
        return true;
    }
}

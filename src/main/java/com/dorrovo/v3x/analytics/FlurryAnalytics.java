/*
 * Reads a Flurry API key from the AppFeatures.json asset, initializes the Flurry agent with it,
 * and forwards events to Flurry. The constructor stores the context that the key loader and the
 * session calls use, so it must run before any of them. Starting an activity opens a Flurry
 * session and stopping it ends that session; the other lifecycle callbacks do nothing.
 */
package com.dorrovo.v3x.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.dorrovo.v3x.AnalyticsAPI;
import com.dorrovo.v3x.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FlurryAnalytics 
extends AnalyticsAPI
{
	Context context;
	
	/**
	 * Returns "" if the asset cannot be read, and also if the JSON does not parse or has no
	 * "analytics" object holding a "flurry" string.
	 */
	private String loadFlurryKey() {
		String json = "";
        try {
            InputStream is = context.getAssets().open("AppFeatures.json");
            // Sizes the buffer from available() and fills it with a single read.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
        	ex.printStackTrace();
            return "";
        }
        
        String key = "";
        try {
        	JSONObject root = new JSONObject(json);
        	key = root.getJSONObject("analytics").getString("flurry");
		} catch (JSONException e) {
			e.printStackTrace();
		}        
	    return key;
	}
	
	public FlurryAnalytics (Context ctx) {
		context = ctx;

		String apiKey = loadFlurryKey();
		// Logs only whether a key was found, so the key itself never reaches the log.
		Logger.v("FlurryImpl", "Flurry: " + (apiKey.isEmpty() ? "missing key" : "key loaded"));
		FlurryAgent.setLogEnabled(false);
		// Init runs even with an empty key.
		FlurryAgent.init(context, apiKey);
	}

	@Override
	public void trackEvent(String label, HashMap<String, String> values, AnalyticsAPI.Mode mode) {
		// The mode argument is ignored, and the map is sent as the event's parameters.
		FlurryAgent.logEvent(label, values);
	}
	
	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {}
	
	@Override
	public void onActivityStarted(Activity activity) {
		FlurryAgent.onStartSession(context);
	}
	
	@Override
	public void onActivityResumed(Activity activity) {}
	@Override
	public void onActivityPaused(Activity activity) {}
	
	@Override
	public void onActivityStopped(Activity activity) {
		FlurryAgent.onEndSession(context);
	}
	
	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
	@Override
	public void onActivityDestroyed(Activity activity) {}
}

/*
 * Handles two broadcasts for scheduled local notifications. After the device boots, it parses each
 * string stored in the GCM preferences as a payload and arms its alarm again. When an alarm fires,
 * it finds the payload by the storage key in the intent's data path, removes it from storage and
 * posts it. Any exception on either path is printed and dropped.
 */
package com.dorrovo.v3x.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.dorrovo.v3x.Logger;

public class BroadcastReceiverImpl extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.v("NotificationAPI", "onReceive");
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // re-register the stored alarms after boot
            try {
                SharedPreferences sp = NotificationAPI.getSettings(context);

                String json;
                // Non-string entries, such as the long push_token_date, are skipped. The push
                // token string in the same file is not payload JSON, so deserialize returns null
                // for it.
                for (Object e : sp.getAll().values()) {
                    json = (e instanceof String) ? (String) e : null;
                    if (json != null) {
                        // No unescaping here: stored JSON was written from a payload whose title
                        // and body were already unescaped when it was first scheduled.
                        NotificationPayload payload = NotificationPayload.deserialize(json, false);
                        if (payload != null)
                            NotificationAPI.setupAlarm(context, payload);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (intent.getAction().equals("com.dorrovo.v3x.messaging.ALARM")) {
            try {
                Uri data = intent.getData();
                // alarmIntent puts the storage key in as the only path segment, so segment 0 is
                // that key.
                String notifId = data.getPathSegments().get(0);
                SharedPreferences sp = NotificationAPI.getSettings(context);
                String notifJson = sp.getString(notifId, null);
                // The entry is removed before posting, so the notification fires once and is not
                // armed again at the next boot.
                sp.edit().remove(notifId).apply();
                Logger.v("NotificationAPI", "notifId : " + notifId);
                Logger.v("NotificationAPI", "notifJson : " + notifJson);
                if (notifJson != null) {
                    NotificationAPI.postNotificationAsync(context, NotificationPayload.deserialize(notifJson, false));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

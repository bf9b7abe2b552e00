/*
 * Bridges native calls and incoming push messages to Android notifications through static methods.
 * A local notification arrives as JSON. It is stored in the GCM preferences under its time plus
 * title and armed with an RTC alarm, whose broadcast BroadcastReceiverImpl turns back into a
 * posted notification. A push message becomes a payload that is shown on a worker thread and also
 * saved as the last user info, which the native side can read once. Each category shares one
 * notification id. From its second message on, that id is reposted as an inbox summary of every
 * body, cached in notificationGroups and notifications.db. The native entry points act only while
 * AppActivity.instance has a notificationAPI subclass instance.
 */
package com.dorrovo.v3x.messaging;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.dorrovo.v3x.AppActivity;
import com.dorrovo.v3x.Logger;
import com.dorrovo.v3x.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class NotificationAPI {
    /**
     * Cached push token, null until set or fetched from the subclass. unsetPushToken makes it ""
     * rather than null.
     */
    private static String pushToken;
    /**
     * 1 after a token is set or changes and before nativeGetAuthorizationToken reads it, 0
     * otherwise.
     */
    private static int tokenStatus;

    /**
     * Category to bodies posted so far. It is loaded lazily from notifications.db on the first
     * addToNotificationGroup call, and dropped with the file when the notifications are cleared.
     */
    private static HashMap<String, ArrayList<String>> notificationGroups;

    /**
     * Cancels every notification this app has posted, then drops the group cache and its file, so
     * the next message in any category starts a fresh group.
     */
    private void clearNotifications(Context context) {
        Logger.v("NotificationAPI", "-> clearNotifications()");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        // Locks the class, the same lock the static synchronized group methods hold, so no add can
        // run between the reset and the file delete.
        synchronized (NotificationAPI.class) {
            notificationGroups = null;
            new File(context.getFilesDir(), "notifications.db").delete();
        }
    }

    /**
     * Uses the default preferences, not the GCM file, so neither the boot rescan nor the clear in
     * cancelAllAlarms sees this entry.
     */
    private static void saveUserInfo(Context context, String payload) {
        Logger.v("NotificationAPI", "-> didReceiveRemoteNotification()");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString("userInfo", payload);
        spe.apply();
    }

    /**
     * Read-once: the stored payload is removed when found. An empty string, not null, means
     * nothing was stored.
     */
    private static String loadAndClearUserInfo(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String payload = sp.getString("userInfo", null);
        if (payload != null) {
            SharedPreferences.Editor spe = sp.edit();
            spe.remove("userInfo");
            spe.apply();
        }
        return (payload != null) ? payload : "";
    }

    /**
     * Any failure, including JSON that fails to parse, is printed and the notification is dropped.
     */
    private void handleLocalNotification(Context context, String json) {
        Logger.i("NotificationAPI", json);
        try {
            NotificationPayload payload = NotificationPayload.deserialize(json, true);
            // time is epoch milliseconds. A time already in the past is not scheduled; a time
            // equal to now still is.
            if (payload.time >= System.currentTimeMillis())
                storeAndSchedule(context, payload);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static void storeAndSchedule(Context context, NotificationPayload payload) {
        String json = payload.toJson();
        Logger.v("NotificationAPI", json);

        // toJson returns null when building the JSON failed, and then nothing is stored or armed.
        if (json != null) {
            SharedPreferences sp = getSettings(context);
            SharedPreferences.Editor spe = sp.edit();
            // Storage key is time plus title, so a second payload with the same time and title
            // overwrites the first entry and its alarm.
            spe.putString(payload.getStorageKey(), json);
            spe.apply();
            setupAlarm(context, payload);
        }
    }

    public static void setupAlarm(Context context, NotificationPayload payload) {
        // The intent differs per key only by its data URI. FLAG_CANCEL_CURRENT drops an earlier
        // PendingIntent for the same key, so that alarm is replaced, not doubled.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, alarmIntent(context, payload.getStorageKey()), PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC fires at wall-clock time but does not wake a sleeping device; the alarm goes off
        // when the device next wakes.
        alarmManager.set(AlarmManager.RTC, payload.time, alarmIntent);
    }

    /** The broadcast that an alarm for this storage key sends. */
    private static Intent alarmIntent(Context context, String key) {
        Intent intent = new Intent(context, BroadcastReceiverImpl.class);
        // The key becomes the single path segment under scheme notif, which BroadcastReceiverImpl
        // reads back with getPathSegments().get(0).
        Uri data = new Uri.Builder().appendPath(key).scheme("notif").build();
        intent.setAction("com.dorrovo.v3x.messaging.ALARM");
        intent.setData(data);
        return intent;
    }

    /**
     * Cancels the alarm for each stored key and empties the GCM preferences; the clear also
     * removes the push token entries kept in that file.
     */
    private static void cancelAllAlarms(Context context) {
        SharedPreferences sp = getSettings(context);
        // Keys are taken before the clear, so each stored alarm can still be cancelled below.
        Set<String> keys = sp.getAll().keySet();
        SharedPreferences.Editor spe = sp.edit();
        spe.clear();
        spe.apply();

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (String key : keys) {
            // The same intent as setupAlarm's, so the PendingIntent matches the alarm's.
            PendingIntent di = PendingIntent.getBroadcast(context, 0, alarmIntent(context, key), 0);
            try {
                // Cancel alarms
                am.cancel(di);
            } catch (Exception e) {
                Logger.e("NotificationAPI", "AlarmManager update was not canceled. " + e.toString());
            }
        }
    }

    /**
     * showNotification may download an image with url.getContent, so it runs on its own thread,
     * away from the caller's. Its exceptions are printed there.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected static void postNotificationAsync(final Context context, final NotificationPayload payload) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    showNotification(context, payload);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Expects the category to be present; showNotification calls it only after
     * addToNotificationGroup has added a body for that category.
     */
    private static synchronized String getGroupSummaryText(Context context, String category) {
        ArrayList<String> notifications = notificationGroups.get(category);
        return context.getString(R.string.text_notifications).replace("%d", "" + notifications.size());
    }

    /**
     * The first "%d" and any others in the string resource are replaced by the count: size 3 turns
     * "%d" into "3".
     */
    private static String getSummaryText(Context context, int size) {
        return context.getString(R.string.text_notifications).replace("%d", "" + size);
    }

    /**
     * Writes the whole category map with Java serialization, replacing any earlier file.
     */
    private static void saveNotifications(Context context) throws IOException {
        File file = new File(context.getFilesDir(), "notifications.db");
        try (FileOutputStream fileOut = new FileOutputStream(file);
             ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
            out.writeObject(notificationGroups);
        }
    }

    /**
     * A missing file leaves notificationGroups as it was, which is the empty map
     * addToNotificationGroup has just created.
     */
    @SuppressWarnings("unchecked")
    private static void loadNotifications(Context context) throws IOException, ClassNotFoundException {
        File file = new File(context.getFilesDir(), "notifications.db");
        if (file.exists()) {
            try (FileInputStream fileIn = new FileInputStream(file);
                 ObjectInputStream in = new ObjectInputStream(fileIn)) {
                notificationGroups = (HashMap<String, ArrayList<String>>) in.readObject();
            }
        }
    }

    /**
     * Appends body to its category and saves the map. It returns an inbox of every body in the
     * category, or null while the category has a single body. Example: a first "A" returns null; a
     * later "B" returns lines A and B with the summary count 2.
     */
    private static synchronized NotificationCompat.InboxStyle addToNotificationGroup(Context context, String category, String body) {
        if (notificationGroups == null) {
            // The empty map is set before loading, so a failed or absent load still leaves a
            // usable map, and loading is tried once per cache lifetime.
            notificationGroups = new HashMap<>();
            try {
                loadNotifications(context);
            } catch (Throwable t) {
            }
        }
        ArrayList<String> notifications;
        if (!notificationGroups.containsKey(category)) {
            notifications = new ArrayList<>();
            notifications.add(body);
            notificationGroups.put(category, notifications);
        } else {
            notifications = notificationGroups.get(category);
            notifications.add(body);
        }

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        for (String msg : notifications)
            inboxStyle.addLine(msg);

        inboxStyle.setSummaryText(getSummaryText(context, notifications.size()));

        // A save failure is printed only; the in-memory group stays updated.
        try {
            saveNotifications(context);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return notifications.size() > 1 ? inboxStyle : null;
    }

    /**
     * Polynomial string hash from seed 7 with multiplier 31, wrapping on int overflow. Example:
     * "ab" gives (7*31+97)*31+98 = 9832. Equal categories always give equal ids.
     */
    private static int computeHashId(String s) {
        int hash = 7;
        for (int i = 0; i < s.length(); i++) {
            hash = hash * 31 + s.charAt(i);
        }
        return hash;
    }

    /**
     * Posts the single notification under the category's id. When addToNotificationGroup reports
     * more than one body, it then reposts that same id as a group summary, replacing the single
     * one.
     */
    private static void showNotification(Context context, NotificationPayload payload) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String packageName = context.getPackageName();

        // getIdentifier returns 0 when the drawable does not exist.
        int resourceIcon = context.getResources().getIdentifier("ic_notification", "drawable", packageName);
        // Resource name of a drawable for the large icon; 0 when there is none or it is not found.
        int largeIcon = (payload.icon != null) ? context.getResources().getIdentifier(payload.icon, "drawable", packageName) : 0;
        // Tapping opens the app's launch activity with request code 0. The small icon is
        // ic_notification, or the payload's drawable when ic_notification is absent.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setContentIntent(pendingIntent)
                .setSmallIcon((resourceIcon != 0) ? resourceIcon : largeIcon)
                .setTicker(payload.title)
                .setWhen(payload.time)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.ic_color))
                .setGroup(payload.category)
                .setGroupSummary(false)
                .setCategory(payload.category)
                .setContentTitle(payload.title)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setContentText(payload.body);

        // A raw resource named notification, when present, becomes the sound, as an
        // android.resource URI built from its id.
        int soundId = context.getResources().getIdentifier("notification", "raw", context.getPackageName());
        if (soundId != 0)
            notificationBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId));

        // Payloads from deserialize carry "" rather than null for a missing action, so they take
        // this branch too, with an empty data URI.
        if (payload.action != null) {
            Logger.v("NotificationAPI", "Set Action " + payload.action);
            try {
                // Targets the launch activity's class directly so the intent can carry data and
                // extras.
                String activityName = intent.getComponent().getClassName();
                Intent notificationIntent = new Intent(context, Class.forName(activityName));
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.setData(Uri.parse(payload.action));
                notificationIntent.putExtra("GCM", payload.toJson());
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Request code 1 keeps this PendingIntent apart from the launch one, which uses 0.
                // The payload JSON travels in the "GCM" extra, updated for each message.
                PendingIntent actionIntent = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(actionIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Payloads from deserialize have "" for a missing imageurl; new URL("") throws
        // MalformedURLException, an IOException, so no picture style is set, and the large-icon
        // branch is skipped as well.
        if (payload.imageUrl != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();
            Bitmap bitmap = null;
            try {
                URL url = new URL(payload.imageUrl);
                try (InputStream in = (InputStream) url.getContent()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                // setPremultiplied needs API 19, which the LOLLIPOP check already guarantees.
                if (bitmap != null)
                    bitmap.setPremultiplied(true);
            } catch (IOException e) {
                e.printStackTrace();
            }
            pictureStyle.setSummaryText(payload.body);
            pictureStyle.setBigContentTitle(payload.title);
            if (bitmap != null) {
                pictureStyle.bigPicture(bitmap);
                notificationBuilder.setStyle(pictureStyle);
            }
        } else if (largeIcon > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));

        // build() exists from API 16; older versions use getNotification.
        Notification notification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                ? notificationBuilder.build()
                : notificationBuilder.getNotification();
        // The id comes from the category, so a new message replaces the category's earlier
        // notification.
        notificationManager.notify(computeHashId(payload.category), notification);


        // Called after the post, so the body shown above is already counted in the summary.
        NotificationCompat.InboxStyle inboxStyle = addToNotificationGroup(context, payload.category, payload.body);
        if (inboxStyle != null) {
            // Summary builder; setGroupSummary(true) marks it as the head of the payload.category
            // group.
            notificationBuilder = new NotificationCompat.Builder(context)
                    .setContentTitle(payload.title)
                    .setSmallIcon((resourceIcon != 0) ? resourceIcon : largeIcon)
                    .setStyle(inboxStyle)
                    .setGroup(payload.category)
                    .setColor(ContextCompat.getColor(context, R.color.ic_color))
                    .setContentText(getGroupSummaryText(context, payload.category))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setGroupSummary(true);

            if (payload.action != null) {
                Logger.v("NotificationAPI", "Set Action " + payload.action);
                try {
                    String activityName = intent.getComponent().getClassName();
                    Intent notificationIntent = new Intent(context, Class.forName(activityName));
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Unlike the single notification's intent, this one has no data URI or payload
                    // extra, and flags 0 reuse a matching PendingIntent as it is.
                    PendingIntent actionIntent = PendingIntent.getActivity(context, 1, notificationIntent, 0);
                    notificationBuilder.setContentIntent(actionIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            notification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                    ? notificationBuilder.build()
                    : notificationBuilder.getNotification();
            notificationManager.notify(computeHashId(payload.category), notification);
        }
    }

    /**
     * Holds the scheduled payloads, keyed by storage key, and the push token entries.
     */
    public static SharedPreferences getSettings(Context context) {
        return context.getSharedPreferences("GCM", Context.MODE_PRIVATE);
    }

    /**
     * Stores the token and its time in epoch milliseconds, caches it and sets status 1 so the
     * native side sees a new token.
     */
    public static void setPushToken(Context context, String token) {
        Logger.v("NotificationAPI", "setPushToken");

        SharedPreferences settings = getSettings(context);
        settings.edit().putString("push_token_value", token).apply();

        Date now = new Date();
        settings = getSettings(context);
        settings.edit().putLong("push_token_date", now.getTime()).apply();

        pushToken = token;
        tokenStatus = 1;
    }

    /**
     * Removes the stored token and its date and clears the cache to "", not null.
     */
    public static void unsetPushToken(Context context) {
        Logger.v("NotificationAPI", "unsetPushToken");

        SharedPreferences settings = getSettings(context);
        settings.edit().remove("push_token_value").apply();

        settings = getSettings(context);
        settings.edit().remove("push_token_date").apply();

        tokenStatus = 0;
        // With "", nativeHasDeviceTokenForNotifications no longer asks the subclass and returns
        // status 0.
        pushToken = "";
    }

    /**
     * Body comes from "message", else "default", and the message is dropped when both are missing.
     * Title defaults to the app name and category to "event". Fields are not unescaped.
     */
    public static void onMessageReceived(Context context, String from, Bundle data) {
        Logger.v("NotificationAPI", "onMessageReceived");
        try {
            String body = data.getString("message");
            if (body == null)
                body = data.getString("default");

            String icon = data.getString("icon");
            String title = data.getString("subject");
            if (title == null)
                title = context.getString(R.string.app_name);

            String action = data.getString("action");
            String category = data.getString("category");
            if (category == null)
                category = "event";

            String imageUrl = data.getString("imageurl");
            if (body != null) {
                NotificationPayload payload = new NotificationPayload();
                // Time 0 marks a shown, not scheduled, payload; setWhen(0) receives it as is.
                payload.time = 0;
                payload.title = title;
                payload.body = body;
                payload.imageUrl = imageUrl;
                payload.action = action;
                payload.icon = icon;
                payload.category = category;
                postNotificationAsync(context, payload);
                // Saved while the post may still be running on its thread, so the native side can
                // read it once through nativeGetLastNotificationPayload.
                saveUserInfo(context, payload.toJson());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Map form of the Bundle version with the same keys and defaults.
     */
    public static void onMessageReceived(Context context, String from, Map data) {
        Logger.v("NotificationAPI", "onMessageReceived");
        try {
            // A non-string value makes a cast throw ClassCastException, which is caught below, and
            // the message is dropped.
            String body = (String) data.get("message");
            if (body == null)
                body = (String) data.get("default");

            String icon = (String) data.get("icon");
            String title = (String) data.get("subject");
            if (title == null)
                title = context.getString(R.string.app_name);

            String action = (String) data.get("action");
            String category = (String) data.get("category");
            if (category == null)
                category = "event";

            String imageUrl = (String) data.get("imageurl");
            if (body != null) {
                NotificationPayload payload = new NotificationPayload();
                payload.time = 0;
                payload.title = title;
                payload.body = body;
                payload.imageUrl = imageUrl;
                payload.action = action;
                payload.icon = icon;
                payload.category = category;
                postNotificationAsync(context, payload);
                saveUserInfo(context, payload.toJson());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 without a notification API. The subclass is asked only while no token is cached. The status
     * stays 1 until the token is read.
     */
    public static int nativeHasDeviceTokenForNotifications() {
        if (AppActivity.instance.notificationAPI == null)
            return 0;

        // Example: pushToken null and the subclass returns "abc", so "abc" is cached and 1
        // returned. nativeGetAuthorizationToken then returns "abc" and resets status to 0, and
        // later calls return 0 without asking the subclass.
        String token = pushToken;
        if (token == null) {
            token = AppActivity.instance.notificationAPI.getPushToken(AppActivity.instance);
            // A null token from the subclass leaves the cache and status unchanged, so the next
            // call asks again.
            if (token != null && (pushToken == null || !token.equals(pushToken))) {
                pushToken = token;
                Logger.v("NotificationAPI", "Token changed!");
                tokenStatus = 1;
            }
        }

        return tokenStatus;
    }

    public static String nativeGetAuthorizationToken()
    {
        // Reading the token marks it as delivered, so the status returns to 0 until a new token is
        // set.
        tokenStatus = 0;
        return pushToken;
    }

    /**
     * Dropped silently when there is no notification API instance.
     */
    public static void nativeScheduleLocalNotification(String payload) {
        if (AppActivity.instance.notificationAPI != null)
            AppActivity.instance.notificationAPI.handleLocalNotification(AppActivity.instance, payload);
    }

    /**
     * Empty string when there is no API instance or no saved payload.
     */
    public static String nativeGetLastNotificationPayload() {
        return (AppActivity.instance.notificationAPI != null) ? loadAndClearUserInfo(AppActivity.instance) : "";
    }

    /**
     * Removes every shown notification and the group cache first, then cancels every scheduled
     * alarm and empties the GCM preferences.
     */
    public static void nativeClearNotifications() {
        if (AppActivity.instance.notificationAPI != null) {
            AppActivity.instance.notificationAPI.clearNotifications(AppActivity.instance);
            AppActivity.instance.notificationAPI.cancelAllAlarms(AppActivity.instance);
        }
    }

    /**
     * May return null when no token is available yet.
     */
    public abstract String getPushToken(Context context);

    public abstract void initialize(Context context);
}

/*
 * Holds one notification's fields and converts them to and from JSON, the form in which payloads
 * are stored in preferences and passed to the launched activity. Text fields are written only when
 * non-null. Reading fills missing ones with empty strings, and title and body can be
 * Java-unescaped on the way in.
 */
package com.dorrovo.v3x.messaging;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPayload
    {
        /**
         * Epoch milliseconds for scheduled payloads; 0 for payloads built from push messages.
         */
        public long time;
        public String title;
        public String body;
        public String imageUrl;
        public String action;
        public String icon;
        public String category;
        public int id;

        /**
         * time and id are written every time. The image URL goes under the key "imageurl", the
         * same key onMessageReceived reads. Returns null if building the JSON fails.
         */
        public String toJson()
        {
            String json = null;
            try
            {
                JSONObject obj = new JSONObject();
                obj.put("time", time);
                obj.put("id", id);
                if(title != null)
                    obj.put("title", title);
                if(body != null)
                    obj.put("body", body);
                if(icon != null)
                    obj.put("icon", icon);
                if(category != null)
                    obj.put("category", category);
                if(imageUrl != null)
                    obj.put("imageurl", imageUrl);
                if(action != null)
                    obj.put("action", action);
                json = obj.toString();
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
            return json;
        }

        /**
         * Example: time 5000 and title "Hi" give "5000Hi"; a null title gives "5000null".
         */
        public String getStorageKey()
        {
            return Long.toString(time)+title;
        }

        /**
         * "time" is required: without it getLong throws and null is returned. optString gives ""
         * for a missing key, so text fields are never null after a successful read.
         */
        public static NotificationPayload deserialize(String json, boolean unescape)
        {
            NotificationPayload payload = null;
            try
            {
                payload = new NotificationPayload();

                JSONObject obj = new JSONObject(json);
                payload.time = obj.getLong("time");
                payload.title = obj.optString("title");
                payload.body = obj.optString("body");

                payload.category = obj.optString("category");
                payload.icon = obj.optString("icon");
                payload.id = obj.optInt("id");
                payload.imageUrl = obj.optString("imageurl");
                payload.action = obj.optString("action");

                // Only title and body are unescaped; the other fields keep their JSON text.
                if( unescape )
                {
                    // unescape title and body
                    payload.title = decodeField(payload.title);
                    payload.body = decodeField(payload.body);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                payload = null;
            }
            return payload;
        }

        /**
         * Reads Java escape sequences, so a backslash followed by n becomes a newline.
         */
        private static String decodeField(String text)
        {
            return StringEscapeUtils.unescapeJava(text);
        }
    }

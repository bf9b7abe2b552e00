/*
 * Receives Firebase Cloud Messaging messages in a FirebaseMessagingService, logs their data
 * payload at verbose level, and passes the sender and the data map, with this service as the
 * context, to NotificationAPI.onMessageReceived.
 */
package com.dorrovo.v3x.messaging.GCM;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dorrovo.v3x.Logger;
import com.dorrovo.v3x.messaging.NotificationAPI;

import java.util.Map;

public class GcmListenerServiceImpl extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
            String from = remoteMessage.getFrom();
            Map<String, String> data = remoteMessage.getData();

        Logger.v("NotificationAPI", "Message Received: " + data.toString());

        NotificationAPI.onMessageReceived(this, from, data);
    }
}

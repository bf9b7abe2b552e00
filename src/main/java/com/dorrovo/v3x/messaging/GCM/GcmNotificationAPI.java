/*
 * Supplies the Firebase instance-ID token as the push token. getPushToken logs and returns it,
 * which may be null if no token has been issued yet, and initialize stores it through
 * NotificationAPI.setPushToken only when it is non-null.
 */
package com.dorrovo.v3x.messaging.GCM;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.dorrovo.v3x.Logger;
import com.dorrovo.v3x.messaging.NotificationAPI;

public class GcmNotificationAPI extends NotificationAPI
{
    @Override
    public String getPushToken(Context context)
    {
        String pushToken = null;

        pushToken =  FirebaseInstanceId.getInstance().getToken();

        Logger.v("NotificationAPI", "getPushAuthorizationToken: " + pushToken);

        return pushToken;
    }

    @Override
    public void initialize(Context context)
    {
        String token = FirebaseInstanceId.getInstance().getToken();

        if (token != null)
        {
            Logger.v("NotificationAPI", "askForPushAuthorization: " + token);

            NotificationAPI.setPushToken(context, token);
        }
    }
}

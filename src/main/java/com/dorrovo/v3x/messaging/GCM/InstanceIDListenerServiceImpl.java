/*
 * Reacts to changes of the Firebase instance-ID token: onTokenRefresh reads the current token,
 * logs it at debug level, and passes it with the application context to
 * NotificationAPI.setPushToken.
 */
package com.dorrovo.v3x.messaging.GCM;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.dorrovo.v3x.Logger;
import com.dorrovo.v3x.messaging.NotificationAPI;

public class InstanceIDListenerServiceImpl extends FirebaseInstanceIdService
{
    @Override
    public void onTokenRefresh()
    {
        refreshToken();
    }

    private void refreshToken()
    {
        // Fetch the updated Instance ID token and hand it to NotificationAPI.
        String token = FirebaseInstanceId.getInstance().getToken();

        Logger.d("NotificationAPI", "Refreshed token: " + token);

        NotificationAPI.setPushToken(getApplicationContext(), token);
    }
}

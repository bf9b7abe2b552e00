/*
 * Connects the Facebook SDK to the SocialAPI contract. The constructor initializes the SDK, logs
 * any inbound App Link target, marks the session pending and registers a login listener and a
 * token-change listener, both of which move sessionState. Sign-in and the invite, link and photo
 * dialogs are queued onto the UI thread of the Activity held in context, so callers get an
 * immediate return value and later poll getSignInStatus or getDialogStatus. Each dialog resets
 * resultCode to 0 before it starts, and its callback later writes 200 or 400. onActivityResult
 * must be forwarded here so that callbackManager can deliver those callbacks.
 */
package com.dorrovo.v3x;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import bolts.AppLinks;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * sessionState uses the SocialAPI codes: statusPending while sign-in is pending, statusSignedIn
 * after success, statusSignedOut when logged out, cancelled or failed. Dialog outcomes are polled
 * through getDialogStatus.
 */
public class FacebookAPI extends SocialAPI {

        /**
         * TAG prefixes every Logger call; the KEY_ constants name fields of the JSON passed to the
         * present methods, read after parseJsonToBundle has turned every value into a string.
         */
        public final String TAG = "FacebookAPI";
        public final String KEY_APP_LINK_URL = "appLinkURL";
        public final String KEY_PREVIEW_IMAGE_URL = "appInvitePreviewImageURL";
        public final String KEY_PROMO_CODE = "promoCode";
        public final String KEY_PROMO_TEXT = "promoText";
        public final String KEY_DESTINATION = "destination";
        public final String KEY_CONTENT_URL = "contentURL";

        private final String PERMISSION_PUBLIC_PROFILE = "public_profile";
        private final String PERMISSION_USER_FRIENDS = "user_friends";
        private final String PERMISSION_EMAIL = "email";
        private final String PERMISSION_PUBLISH_ACTIONS = "publish_actions";

        /**
         * Starts as statusSignedOut but the constructor sets statusPending before any caller can
         * read it.
         */
        private int sessionState = statusSignedOut;
        /**
         * Must be an Activity: getActivity casts it, and the constructor calls getActivity at
         * once, so any other Context fails with ClassCastException during construction.
         */
        private Context context;		
        /**
         * Dialog outcome read by getDialogStatus: 0 while a dialog is outstanding, 200 on success,
         * 400 on cancel, error or an unavailable invite dialog, 500 when a photo can't be loaded
         * or shown. Callbacks write it on the UI thread and the present methods write it on the
         * caller's thread.
         */
        private int resultCode;
        /**
         * Set only by the photo-share error callback and never cleared, so getDialogResult returns
         * null until the first such error and the last error after that.
         */
        private String lastError;
	/**
	 * Written only by the token tracker, so it holds whatever token the SDK last reported, or
	 * null.
	 */
	private AccessToken accessToken;
        /**
         * One manager shared by the login callback and every dialog callback; onActivityResult
         * routes results through it.
         */
        CallbackManager callbackManager;
        AccessTokenTracker tokenTracker;

    public FacebookAPI(final Context context, Bundle bundle) {
		super();

                this.context = context;
		FacebookSdk.sdkInitialize(context);

            // The target URL is read from the Intent that launched the Activity and is only
            // logged.
            Uri targetUrl =
                    AppLinks.getTargetUrlFromInboundIntent(getActivity(), getActivity().getIntent());
            if (targetUrl != null) {
                Logger.i(TAG, "App Link Target URL: " + targetUrl.toString());
            }

            // Stays statusPending until a login callback or a token change moves it.
            sessionState = statusPending;
            // Created before registerCallback and before any dialog can run, because both the
            // login listener and each dialog register on it.
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager,
                            new FacebookCallback<LoginResult>() {
                                    @Override
                                    public void onSuccess(LoginResult loginResult) {
                                            sessionState = statusSignedIn;
                                            Logger.i(TAG, "openSession: onSuccess");
                                    }

                                    @Override
                                    public void onCancel() {
                                            sessionState = statusSignedOut;
                                            Logger.i(TAG, "openSession: onCancel");
                                    }

                                    @Override
                                    public void onError(FacebookException exception) {
                                            sessionState = statusSignedOut;
                                            Logger.i(TAG, "openSession: onError");


                                    }
                            });
            // Every change replaces the stored token, a null one included. Only a non-null token
            // for which isExpired() is false marks the session logged in.
            tokenTracker = new AccessTokenTracker() {
                    @Override
                    protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken , AccessToken currentAccessToken) {
                            accessToken = currentAccessToken;
                            if ((accessToken != null ) && (!accessToken.isExpired())) {
                                Logger.i(TAG, "onCurrentAccessTokenChanged");
                                sessionState = statusSignedIn;
                            }
                    }
            };

            // Tracking starts here; onActivityStarted starts it again after onActivityDestroyed
            // has stopped it.
            tokenTracker.startTracking();
    }

    /**
     * Uses the application context. It is called from dialog error callbacks, which already run on
     * the UI thread.
     */
    private void showToast(String string) {
            Toast.makeText(getActivity().getApplicationContext(), string, Toast.LENGTH_SHORT).show();
    }
        Activity getActivity() {
            return ((Activity) context);
    }

    /**
     * With signin false this only logs and leaves the session and sessionState as they are. With
     * signin true the permission list is split on commas with the spaces around them dropped, so
     * "email , user_friends" becomes ["email", "user_friends"]. A null list throws
     * NullPointerException on the UI thread.
     */
    private void openSession(boolean signin, String requestPermissions) {
            Logger.i(TAG, "openSession " + signin);
            if (!signin) {
                if (sessionState == statusSignedIn) {
                    Logger.i(TAG, "Already logged in");
                    }
            } else {
                    // request permission
                LoginManager.getInstance().logInWithReadPermissions(
                            getActivity(),
                            Arrays.asList(requestPermissions.split("\\s*,\\s*")));
            }
    }

    @Override
    public boolean signIn(final boolean signin, final String requestPermissions) {
            // A login (signin true) sets the state before it is queued on the UI thread, so
            // getAccessToken and getExpirationDate report nothing until a callback changes the
            // state; signin false keeps the current session. The outcome is polled through
            // getSignInStatus.
            if (signin)
                sessionState = statusPending;
            Runnable task = new Runnable() {
                    @Override
                    public void run() {
                            Logger.v(TAG, "openSession : " + requestPermissions);
                            openSession(signin, requestPermissions);
                    }
            };
            getActivity().runOnUiThread(task);
            // The result is always true; success or failure shows up only later, in sessionState.
            return true;
    }

    @Override
    public String getAccessToken() {
    	if (accessToken != null && sessionState != statusPending)
    		return accessToken.getToken();
    	return "";
        }

        @Override	
    public long getExpirationDate() {
    	// getExpires returns a Date, and getTime turns it into milliseconds since the epoch. The
    	// method returns 0 when there is no token or while a sign-in is pending.
    	if (accessToken != null && sessionState != statusPending) {
    		return accessToken.getExpires().getTime();
        }
    	return 0;
    	}

        @Override
    public int getSignInStatus() {
        return sessionState;
    }

    /**
     * Runs on the caller's thread rather than being queued like signIn. The string is not split on
     * commas, so it must name exactly one permission. Any outcome arrives through the login
     * callback registered in the constructor, which sets sessionState.
     */
    @Override
    public boolean requestPublishPermissions(String permission) {
        		// The permission is passed as a one-element list.
        		LoginManager.getInstance().logInWithPublishPermissions(
                                getActivity(),
                                Arrays.asList(permission));
        	return true;
    }
        
    @Override
    public boolean requestReadPermissions(String permission) {
        		LoginManager.getInstance().logInWithReadPermissions(
                                getActivity(),
                                Arrays.asList(permission));
        	return true;
    	}
    
    /**
     * Checks only the permissions granted to the current token; it returns false while no token
     * has been reported.
     */
    @Override
    public boolean hasPermission(String permission) {
        if (accessToken != null && accessToken.getPermissions().contains(permission))
            return true;

        return false;
    }

    /**
     * Always returns 0; the outcome is read later through getDialogStatus.
     */
    @Override
    public int presentAppInvite(String jsonContent) {
        final Bundle extras = parseJsonToBundle(jsonContent);
        Logger.v(TAG, "presentAppInvite");
        Logger.v(TAG, jsonContent);

        // Resetting to 0 first keeps a poll from reading the outcome of an earlier dialog.
        resultCode = 0;

    // When the invite dialog can't be shown, resultCode becomes 400 at once and nothing is queued.
    if (AppInviteDialog.canShow()) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String appLinkUrl = extras.getString(KEY_APP_LINK_URL);
                String previewImageUrl = extras.getString(KEY_PREVIEW_IMAGE_URL);
                String promoText = extras.getString(KEY_PROMO_TEXT);
                String promoCode = extras.getString(KEY_PROMO_CODE);
                AppInviteContent.Builder b = new AppInviteContent.Builder()
                        .setApplinkUrl(appLinkUrl)
                        .setPreviewImageUrl(previewImageUrl);

                // Promotion details are set only when promoText is present; promoCode may still be
                // null then.
                if (promoText != null) {
                    b.setPromotionDetails(promoText, promoCode);
                }

                AppInviteContent content = b.build();

                AppInviteDialog dialog = new AppInviteDialog(getActivity());
                dialog.registerCallback(callbackManager, new FacebookCallback<AppInviteDialog.Result>() {
                    @Override
                    public void onSuccess(AppInviteDialog.Result result) {
                        Logger.v(TAG, "onSuccess " + result.toString());
                        resultCode = 200;
                    }

                    @Override
                    public void onCancel() {
                        Logger.v(TAG, "onCancel");
                        resultCode = 400;            }

                    @Override
                    public void onError(FacebookException e) {
                        Logger.v(TAG, "onError");
                        showToast(e.getLocalizedMessage());
                        resultCode = 400;
                    }

                });

                dialog.show(content);
            }
        });
    } else {
        resultCode = 400;
    }

    return 0;
    }

    /**
     * Flattens a JSON object into a Bundle of strings. Input of 3 characters or fewer, such as
     * "{}", gives an empty Bundle without being parsed. Non-string values are coerced to text, so
     * {"n":5} stores "5". Malformed JSON fails in the JSONObject constructor before anything is
     * stored, which also gives an empty Bundle, and null input throws NullPointerException.
     */
    private Bundle parseJsonToBundle(String jsonContent) {
        Bundle extras = new Bundle();

        if (jsonContent.length() > 3) {
            JSONObject jObject;
            try {
            jObject = new JSONObject(jsonContent);

            Iterator<?> keys = jObject.keys();

            while (keys.hasNext()) {
                String key = keys.next().toString();
                String value = jObject.getString(key);
                extras.putString(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            }
        }
        return extras;
    }

    @Override
    public boolean logout() {
            LoginManager.getInstance().logOut();
            // Only this line moves the state to signed out on logout; the token tracker never sets
            // statusSignedOut.
            sessionState = statusSignedOut;
            return false;
    }

    /**
     * This must be forwarded from the Activity's onActivityResult. Without it the login and dialog
     * callbacks never run, so sessionState stays pending and resultCode stays 0. The resultCode
     * parameter hides the field, which this method does not touch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
            if (callbackManager != null)
                callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns null when the stream can't be opened or the data doesn't decode to an image; the
     * stream is closed by try-with-resources either way.
     */
    private Bitmap loadBitmap(Uri uri)
    {
        Bitmap bitmap = null;
        try (InputStream in = getActivity().getContentResolver().openInputStream(uri))
        {
            bitmap = BitmapFactory.decodeStream(in);
        }
         catch (IOException e)
        {
        e.printStackTrace();
        }
    return bitmap;
    }

    @Override
    public int presentShareLink(String jsonContent) {
        // No canShow check is made here. A missing contentURL yields Uri.parse(""), and the method
        // always returns 0.
        final Bundle extras = parseJsonToBundle(jsonContent);
        resultCode = 0;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShareLinkContent content = new ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse(extras.getString(KEY_CONTENT_URL, ""))).build();
                ShareDialog dialog = new ShareDialog(getActivity());
                dialog.show(content, ShareDialog.Mode.AUTOMATIC);


                dialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {

                            @Override
                            public void onSuccess(Sharer.Result result) {
                            Logger.v(TAG, "onSuccess");
                            resultCode = 200;
                    }

                    @Override
                    public void onCancel() {
                            Logger.v(TAG, "onCancel");
                            resultCode = 400;
                    }

                    @Override
                    public void onError(FacebookException e) {
                            Logger.e(TAG, "onError " + e);
                            resultCode = 400;
                    }
            });
            }
    });

    return 0;
    }
    
    /**
     * A contentURL that starts with "~" is resolved by AppActivity.instance.getUriForPath; any
     * other value is parsed as a URI. Returns -1 with resultCode 500 when the bitmap fails to load
     * or no photo share dialog can be shown, and 0 once the dialog has been queued.
     */
    @Override
    public int presentSharePhoto(String jsonContent) {
        Bundle extras = parseJsonToBundle(jsonContent);
    	String imageURI = extras.getString(KEY_CONTENT_URL, "");
    	
    	resultCode = 0;
    	Uri uri = null;
    	if (imageURI.startsWith("~")) {
    		uri = AppActivity.instance.getUriForPath(imageURI);
    	} else {
    		uri = Uri.parse(imageURI);
    	}
        // The bitmap is decoded on the caller's thread before anything is queued; it is final so
        // the UI-thread Runnable can capture it.
        final Bitmap bmp = loadBitmap(uri);
    	if (bmp == null) {
    		resultCode = 500;
    		return -1;
    	}
    	if (ShareDialog.canShow(SharePhotoContent.class)) {
			// Show the dialog
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
					
                        ShareDialog dialog = new ShareDialog(getActivity());
                        dialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
							@Override
							public void onSuccess(Sharer.Result result) {
								resultCode = 200;
							}

							@Override
							public void onCancel() {
								resultCode = 400;
							}

							@Override
                            public void onError(FacebookException error) {
								error.printStackTrace();
                                showToast(error.getLocalizedMessage());
								// The only place lastError is set, so getDialogResult reports
								// photo-share errors only.
								lastError = error.getLocalizedMessage();								
								resultCode = 400;
                        }
                });
                        
                        SharePhoto photo = new SharePhoto.Builder()
                            .setBitmap(bmp)
 					.build();
                        SharePhotoContent content = new SharePhotoContent.Builder()
                            .addPhoto(photo)
						.build();
            		
                        dialog.show(content);
            		}
            	});
            	return 0;
         } else {
    		resultCode = 500; // Facebook not available
    		return -1;    		
    	}
    }
                
    @Override
    public int getDialogStatus() {
        // Also returns 0 while a dialog is outstanding and 500 for the photo-share failures set in
        // presentSharePhoto.
        return resultCode; // 200 : Success, 400: Failed / Abort
        }

    @Override
    public String getDialogResult() {
        return lastError;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (tokenTracker != null) {
            tokenTracker.startTracking();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
            
    }

    @Override
    public void onActivityPaused(Activity activity) {
            
    }

    @Override
    public void onActivityStopped(Activity activity) {
            
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        	
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (tokenTracker != null) {
            tokenTracker.stopTracking();
                }
      }
}

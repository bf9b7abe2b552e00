/*
 * Base activity that connects the Android lifecycle, key and motion input and activity results to
 * the native engine and to the optional service APIs in its public fields. onCreate publishes the
 * activity in the static instance, tracks camera capture through lifecycle callbacks and calls
 * startGame. It then decides from the content view whether the game surface is up. That decision,
 * kept in initialized, gates every later hand-off to the GL surface and to the input controller.
 * The static native methods are the engine's entry points, and the public methods below them
 * answer the engine's requests.
 */
package com.dorrovo.v3x;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dorrovo.v3x.camera.AVCapture;
import com.dorrovo.v3x.camera.AVCaptureAPIImpl;
import com.dorrovo.v3x.game.GameAPI;
import com.dorrovo.v3x.iab.PurchaseAPI;
import com.dorrovo.v3x.input.HoneyCombInputController;
import com.dorrovo.v3x.messaging.NotificationAPI;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The activity base that the engine talks to. Subclasses create the APIs in onCreate before
 * calling super.onCreate, which then starts the game.
 */
public abstract class AppActivity extends FragmentActivity {

	/**
	 * Set in onCreate, so it refers to the most recently created activity; static code reaches the
	 * activity through it.
	 */
	public static AppActivity instance;

	public SocialAPI socialAPI;
	public AnalyticsAPI analyticsAPI;
	public PurchaseAPI billingAPI;
	public NotificationAPI notificationAPI;
	public AbstractTask backupAPI;
	public GameAPI gameAPI;
	public HoneyCombInputController inputController;

	/**
	 * True only when startGame left a GLESSurfaceView as the first child of the content view.
	 * Until then, GLESSurfaceView.instance is never touched and no input reaches the engine or the
	 * controller.
	 */
	private boolean initialized;
	/**
	 * True from onResume until onStop. onNewIntent uses it to report a notification that arrived
	 * while the app was visible (1) apart from one that arrived while it was not (0).
	 */
	private boolean foreground;

	// engine entry points
	public static native int native_isCompatible();
	public static native void native_onInitFS(String assetSource, String storagePath, int flags);
	public static native void native_onInitUUID(String uuid);
	public static native void native_onInitBillingAPI(int enabled);
	public static native void native_onSurfaceCreated(int flags);
	public static native void native_onDrawFrame();
	public static native int native_onEnterFullscreen();
	public static native void native_onPause();
	public static native void native_onResume();
	public static native int native_onQuitRequested();
	public static native void native_onKeyEvent(int keyCode, int action);
	public static native void native_onTouchEvent(int pointerId, float x, float y, int action, long time);
	public static native void native_onAccelerometerValues(int rotation, float x, float y, float z);
	public static native void native_onGyroscopeValues(int rotation, float x, float y, float z, float seconds);
	public static native void native_onIabQueueCallback(int requestCode, int resultCode, String data);
	public static native void native_onGamepadButtonState(int buttonIndex, int state);
	public static native void native_onGamepadAxisValues(int axisIndex, int x, int y);

	public abstract void startGame();

	public abstract String getAppVersion(String displayedVersion);

	public abstract boolean showPermissionRetrySnackbar(String message);

	/**
	 * 1 Google Play, 2 Amazon.
	 */
	public abstract int getStoreType();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		ProductionServices.appId = getPackageName();
		// Null unless the subclass set it before calling super.onCreate; the other API fields
		// follow the same rule.
		if (notificationAPI != null)
			notificationAPI.initialize(this);
		getApplication().registerActivityLifecycleCallbacks(new AVCapture(new AVCaptureAPIImpl(this)));
		// A launch that starts from a notification always reports 0, the same value onNewIntent
		// reports for an activity that is not in the foreground.
		if (getIntent().hasExtra("GCM"))
			AnalyticsAPI.nativeSetPushImpact(0);
		startGame();
		// The game runs once startGame has put the game surface on screen.
		ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		// If startGame sets no content view, or puts another view first, this stays false and all
		// engine forwarding below is skipped for the life of the activity.
		initialized = content.getChildCount() > 0 && content.getChildAt(0) instanceof GLESSurfaceView;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (initialized)
			GLESSurfaceView.instance.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		foreground = true;
		if (initialized)
			GLESSurfaceView.instance.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		foreground = false;
	}

	// An intent from a notification (the "GCM" extra) reaching the running app.
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.hasExtra("GCM"))
			AnalyticsAPI.nativeSetPushImpact(foreground ? 1 : 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result is offered to the billing API and then to the social API; a field left null
		// is skipped.
		if (billingAPI != null)
			billingAPI.handleActivityResult(requestCode, resultCode, data);
		if (socialAPI != null)
			socialAPI.onActivityResult(requestCode, resultCode, data);
	}

	// The game surface hands each key it gets to this activity (SurfaceEventListener), so such a
	// key is not dispatched to the activity a second time.
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (getWindow().getDecorView().findFocus() instanceof GLESSurfaceView)
			return getWindow().superDispatchKeyEvent(event);
		return super.dispatchKeyEvent(event);
	}

	// Subclasses pass presses on to the engine themselves; once the game runs, gamepad keys and
	// sticks also reach the input controller.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (initialized && inputController != null)
			inputController.onKeyEvent(event);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (initialized) {
			// Only the release is sent to the engine here, with the event's own action; presses go
			// through the subclass.
			native_onKeyEvent(keyCode, event.getAction());
			if (inputController != null)
				inputController.onKeyEvent(event);
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// The event counts as handled only when the controller takes it; otherwise default
		// handling applies.
		return (initialized && inputController != null && inputController.onMotionEvent(event))
				|| super.onGenericMotionEvent(event);
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Shows a message whose button quits the app.
	 */
	public void showMessageDialog(int message, int button) {
		// Not cancelable, so neither back nor an outside tap closes it; the button always finishes
		// the activity.
		new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.show();
	}

	/**
	 * The package file that holds the assets.
	 */
	public String getAssetSource() {
		return getPackageResourcePath();
	}

	public void onAppNotification(int notification) {
		// Notification 0 is ignored; any other value is only logged here.
		if (notification != 0)
			Logger.v("AppActivity", "onAppNotification " + notification);
	}

	public void onDrawFrame(int n) {
		native_onDrawFrame();
	}

	/**
	 * Delegates to onDrawFrame, so a subclass that overrides onDrawFrame changes both paths; n is
	 * not used by this class.
	 */
	public void renderFrame(int n) {
		onDrawFrame(n);
	}

	/**
	 * Hides the system bars; called from the GL thread.
	 */
	public void nativeHideUI() {
		// setSystemUiVisibility has to run on the UI thread. The sticky immersive flag lets the
		// bars return briefly after a swipe and then hide again.
		runOnUiThread(new Runnable() {
			public void run() {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			}
		});
	}

	/**
	 * Platform 1 is the social adapter; there is no other.
	 */
	public SocialAPI getSocialAPI(int platform) {
		return (platform == 1) ? socialAPI : null;
	}

	/**
	 * The value of key in the "config" object of AppFeatures.json, null when there is none.
	 */
	public String getRemoteConfig(String key) {
		try {
			InputStream is = getAssets().open("AppFeatures.json");
			// The "\A" delimiter makes the Scanner return the whole stream as a single token. An
			// empty file throws NoSuchElementException, which the catch turns into null.
			String json = new Scanner(is, "UTF-8").useDelimiter("\\A").next();
			is.close();
			JSONObject config = new JSONObject(json).optJSONObject("config");
			// For example, with {"config":{"x":"1"}}, key "x" gives "1" and key "y" gives null; a
			// file without a config object also gives null.
			return (config == null) ? null : config.optString(key, null);
		} catch (Exception e) {
			Logger.logException(e);
			return null;
		}
	}

	/**
	 * The storage root that startGame hands the engine; callers pass no folder name.
	 */
	public String getStoragePath(String name, boolean create) {
		File root = getExternalFilesDir(null);
		// getExternalFilesDir gives null when external storage is not available, and so does this
		// method.
		return (root == null) ? null : root.getAbsolutePath();
	}

	/**
	 * "~" stands for the storage root.
	 */
	public Uri getUriForPath(String path) {
		// The first character of path is dropped and the rest is appended to the root:
		// "~/saves/a.dat" becomes root + "/saves/a.dat".
		return Uri.fromFile(new File(getStoragePath(null, false) + path.substring(1)));
	}
}

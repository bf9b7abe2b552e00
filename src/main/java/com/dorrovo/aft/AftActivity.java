/*
 * Main game activity. onCreate loads the native library, initialises the ad networks and the
 * social, analytics, billing, notification, backup, sensor and input services, and registers them
 * for lifecycle callbacks. startGame then checks storage and device support, initialises native
 * file system, UUID and billing, and installs the GL surface. The rest of the class bridges events
 * to native code: frames, keys, gamepad input, billing results, and the pause and resume driven by
 * ads covering the game.
 */
package com.dorrovo.aft;

import android.annotation.TargetApi;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;

import com.adcolony.sdk.AdColony;
import com.chartboost.sdk.Chartboost;
import com.dorrovo.ads.AdCallback;
import com.dorrovo.ads.AdsAPI;
import com.dorrovo.ads.admob.AdmobAds;
import com.dorrovo.v3x.AnalyticsAPI;
import com.dorrovo.v3x.AppActivity;
import com.dorrovo.v3x.FacebookAPI;
import com.dorrovo.v3x.GLESSurfaceView;
import com.dorrovo.v3x.Logger;
import com.dorrovo.v3x.SensorTracker;
import com.dorrovo.v3x.analytics.FlurryAnalytics;
import com.dorrovo.v3x.cloud.google.BackupDataGoogleImpl;
import com.dorrovo.v3x.google.GooglePlayAppActivity;
import com.dorrovo.v3x.iab.IabListener;
import com.dorrovo.v3x.iab.PurchaseAPI;
import com.dorrovo.v3x.iab.google.BillingGoogle;
import com.dorrovo.v3x.input.GamepadOutput;
import com.dorrovo.v3x.input.HoneyCombInputController;
import com.dorrovo.v3x.messaging.GCM.GcmNotificationAPI;
import com.vungle.publisher.VunglePub;

/**
 * Main App activity.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AftActivity extends GooglePlayAppActivity implements GLESSurfaceView.SurfaceEventListener,
        IabListener, AdCallback, GamepadOutput {

    /**
     * Polled once per rendered frame in onDrawFrame.
     */
    private SensorTracker sensorTracker;
    /**
     * Set by initAds, which runs in onCreate before the adapter is registered for lifecycle
     * callbacks.
     */
    AdsAPI adsAdapter;
    AftSurfaceView surfaceView;
    final String logTag = "AppActivity";


    @Override
    public String getAppVersion(String displayedVersion) {
        return null;
    }


    @Override
    public boolean showPermissionRetrySnackbar(String message) {
        return false;
    }

    /**
     * Checks run in order, and either failure shows a quit dialog instead of creating the surface.
     * Native init, backup and billing all come before the surface view, so they exist when
     * rendering starts.
     */
    @Override
    public void startGame() {
        // Check that external storage is available and the device is compatible
        if (getExternalFilesDir(null) == null) {
            showMessageDialog(R.string.text_external_storage_not_mounted, R.string.text_quit);
        } else if (native_isCompatible() == 0) {
            showMessageDialog(R.string.text_device_not_compatible, R.string.text_quit);
        } else {
            // init native interfaces
            native_onInitFS(getAssetSource(), getExternalFilesDir(null).getAbsolutePath(), 2);
            native_onInitUUID(AnalyticsAPI.serial);
            backupAPI.init();
            // Billing is configured from the AppFeatures.json asset and the gp_key string.
            billingAPI.initialize(this, PurchaseAPI.parseJson(this, "AppFeatures.json"), getString(R.string.gp_key));
            native_onInitBillingAPI(1);

            // The surface view takes its event listener from AppActivity.instance, which onCreate
            // sets first.
            surfaceView = new AftSurfaceView(getApplication());
            setContentView(surfaceView);

        }
    }

    /**
     * Starts Chartboost, AdColony and Vungle, then wraps them with the AdMob adapter. An AdColony
     * failure is caught and printed so the remaining networks still start.
     */
    void initAds() {

        Chartboost.startWithAppId(this, getString(R.string.chartboost_app_id), getString(R.string.chartboost_app_signature));
        Chartboost.onCreate(this);

        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            AdColony.configure(this,
                    "version:" + pInfo.versionName + ",store:google",
                    getString(R.string.adcolony_app_id),
                    getString(R.string.adcolony_zone_id)
            );

        } catch (Throwable t) {
            t.printStackTrace();
        }
        VunglePub vunglePub = VunglePub.getInstance();
        vunglePub.init(this, getString(R.string.vungle_id));
        // Logging in the adapter is on only at log level 3 or above, read after onCreate's
        // setLogLevel(0).
        boolean loggingEnabled = (Logger.getLoglevel() >= 3);
        adsAdapter = AdsAPI.addAdapter(new AdmobAds(
                this,
                this,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP, loggingEnabled));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The instance is set first because getTracker and AftSurfaceView read
        // AppActivity.instance, and the native library is loaded before any native call.
        AppActivity.instance = this;
        rlxApplication.LoadModule();
        Logger.setLogLevel(0);
        // The splash layout is shown only from Android M on; startGame later replaces it with the
        // surface.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setContentView(R.layout.splashscreen);
        }

        ((rlxApplication) getApplication()).getTracker();
        initAds();
        socialAPI = new FacebookAPI(this, savedInstanceState);
        analyticsAPI = new FlurryAnalytics(this);
        billingAPI = new BillingGoogle(this);
        notificationAPI = new GcmNotificationAPI();
        backupAPI = new BackupDataGoogleImpl(this, null);

        sensorTracker = new SensorTracker(this);
        // Lifecycle callbacks are registered on the Application, so each service receives the
        // activity's start, resume, pause, stop and destroy events.
        getApplication().registerActivityLifecycleCallbacks(adsAdapter);
        getApplication().registerActivityLifecycleCallbacks(socialAPI);
        getApplication().registerActivityLifecycleCallbacks(analyticsAPI);
        getApplication().registerActivityLifecycleCallbacks(billingAPI);
        getApplication().registerActivityLifecycleCallbacks(backupAPI);
        getApplication().registerActivityLifecycleCallbacks(sensorTracker);
        if (HoneyCombInputController.isSupported()) {
            inputController = new HoneyCombInputController();
            inputController.output = this;
            getApplication().registerActivityLifecycleCallbacks(inputController);
        }
        // The superclass onCreate runs last, after every service and adapter it may use exists.
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.v(logTag, "onConfigurationChanged");
        // adsAdapter is null until initAds has run.
        if (adsAdapter != null)
            adsAdapter.onConfigurationChanged(newConfig);
    }

    /**
     * Finishes and then ends the process with exit code 0, so the next launch starts a new process
     * and reloads the native library.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        super.finish();
        System.runFinalizersOnExit(true);
        System.exit(0);
    }

    /**
     * Before init, keys get default handling. For Home and Back, a nonzero native_onQuitRequested
     * replaces the key code with 0 before it reaches native code and the superclass. Back with a
     * zero result finishes the activity. Other keys are forwarded unchanged.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        if (!isInitialized()) {
            result = super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            if (native_onQuitRequested() != 0)
                keyCode = 0; // disable key
            native_onKeyEvent(keyCode, event.getAction());
            result = super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (native_onQuitRequested() != 0) {
                keyCode = 0; // disable key
            } else {
                Logger.v(logTag, "Allow Exit");
                finish();
            }

            native_onKeyEvent(keyCode, event.getAction());
            result = super.onKeyDown(keyCode, event);
        } else {
            native_onKeyEvent(keyCode, event.getAction());
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    protected void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onAppPaused() {
        // Forwards only after init and after the GL surface was created, since
        // rlxApplication.setValid runs in onSurfaceCreated.
        if (isInitialized() && rlxApplication.isValid()) {
            native_onPause();
        }
    }

    @Override
    public void onAppResumed() {
        if (isInitialized() && rlxApplication.isValid()) {
            native_onResume();
        }
    }

    /**
     * Called by the renderer with its frame count. Every 60th frame (n = 0, 60, 120, …) it also
     * polls the surface for a notification and asks native code whether to hide the system UI.
     */
    @Override
    public void onDrawFrame(int n) {
        sensorTracker.sendSensorValues();
        native_onDrawFrame();

        if (n % 60 == 0) {
            onAppNotification(GLESSurfaceView.instance.getAppNotification());

            if (native_onEnterFullscreen() != 0)
                nativeHideUI();
        }
    }

    @Override
    public void setButtonState(int buttonIndex, int state) {
        native_onGamepadButtonState(buttonIndex, state);
    }

    @Override
    public void setAxisValues(int axisIndex, int x, int y) {
        native_onGamepadAxisValues(axisIndex, x, y);
    }

    /**
     * Always reports mode 0, whatever the serial.
     */
    @Override
    public int getIabMode(String serial) {
        return 0;
    }

    @Override
    public void onIabCallback(int requestCode, int resultCode, String sData) {
        native_onIabQueueCallback(requestCode, resultCode, sData);
    }

    @Override
    public void onAdRewarded(String type, int amount) {
        // The reward is forwarded as an IAB callback with result code 7, the amount as request
        // code and the reward type as data.
        onIabCallback(amount, 7, type);
    }

    @Override
    public boolean onBannerVisibilityChanged(boolean visible) {
        // An ad covering the game (visible false) pauses native code; onAdClosed resumes it when
        // the ad closes.
        if (!visible)
            native_onPause();
        return false;
    }

    @Override
    public void onAdClosed() {
        // Unlike onAppResumed, this resumes native code without checking init or surface validity.
        native_onResume();
    }

}

/*
 * Checks how AppContext finds the Application and reads values from the quickstart package. The
 * application lookup runs on a thread without a looper while the main looper is kept idling.
 * Preference reads give -2 when the package is absent, -1 when it is installed but has no value,
 * and the stored value once one is written through that package's context.
 */
package com.ixrilia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import com.ixrilia.bluetooth.DeviceConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppContextTest {

  @Test
  public void findsApplicationFromThreadWithoutLooper() throws Exception {
    Application[] found = new Application[1];
    // A plain thread has no looper, which is the case under test.
    Thread t = new Thread(() -> found[0] = AppContext.getApplication());
    t.start();
    // The main looper is idled while waiting, so any work the lookup needs from the main thread
    // can run and the join can end.
    while (t.isAlive()) {
      shadowOf(Looper.getMainLooper()).idle();
      t.join(10);
    }
    assertSame(RuntimeEnvironment.getApplication(), found[0]);
    // The quickstart package is not installed, and no /zcv resource is shipped.
    assertEquals(-2, AppContext.getPreferenceInt("connect-mode"));
    assertNull(AppContext.openStoredFile("settings"));
    assertEquals("0.0.0", DeviceConnection.getVersion());
  }

  @Test
  public void readsQuickstartPreferences() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    PackageInfo info = new PackageInfo();
    info.packageName = "com.ixrilia.android.js1.quickstart";
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = info.packageName;
    // The data directory is placed inside this application's private storage, so the package
    // context below has somewhere real to keep its preferences.
    info.applicationInfo.dataDir = app.getDir("quickstart", Context.MODE_PRIVATE).getPath();
    info.applicationInfo.targetSdkVersion = 25;
    shadowOf(app.getPackageManager()).installPackage(info);
    // The package is installed but holds no such preference yet, so the read gives -1, not -2.
    assertEquals(-1, AppContext.getPreferenceInt("connect-mode"));
    app.createPackageContext(info.packageName, 0)
        .getSharedPreferences("preference", Context.MODE_PRIVATE).edit()
        .putInt("connect-mode", 5).commit();
    assertEquals(5, AppContext.getPreferenceInt("connect-mode"));
  }
}

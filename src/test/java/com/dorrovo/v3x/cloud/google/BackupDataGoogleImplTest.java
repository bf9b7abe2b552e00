/*
 * Checks the local save kept by the activity's backupAPI task and the cloud save kept by
 * BackupDataGoogleImpl. execute2 writes data, isDone loads the stored save back into data, and
 * each write or pause tells BackupManager that data changed. The agent part holds SAVE_LOCK to
 * show that the backup agent waits on the same lock that saves use. The cloud test signs a player
 * into Google Play Games through shadow activity results before it uploads a snapshot named
 * GAME.SAV.
 */
package com.dorrovo.v3x.cloud.google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.ParcelFileDescriptor;

import com.dorrovo.aft.AftActivity;
import com.dorrovo.aft.Engine;
import com.dorrovo.v3x.AbstractTask;
import com.dorrovo.v3x.game.GameAPI;
import com.dorrovo.v3x.game.google.GooglePlayGamesAPI;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BackupDataGoogleImplTest {
    private static final byte[] SAVE = "level=3".getBytes();

    /**
     * A new BackupManager is made on each call; the counts rely on its shadow reporting the app's
     * total dataChanged calls.
     */
    private static ShadowBackupManager backup() {
        return shadowOf(new BackupManager(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void saveThenLoadKeepsTheDataForEveryStartAndTellsTheBackupService() throws Exception {
        ActivityController<AftActivity> controller = Engine.start();
        AbstractTask save = controller.get().backupAPI;
        save.data = SAVE;
        save.label = "Level 3";
        save.timestamp = 90;
        // Stores data, label and timestamp, and signals one data change.
        save.execute2();
        assertEquals(1, backup().getDataChangedCount());

        save.data = null;
        // isDone refills data from the stored save, so the null set above is replaced.
        assertTrue(save.isDone());
        assertArrayEquals(SAVE, save.data);
        // Pausing the activity signals a second change.
        controller.pause();
        assertEquals(2, backup().getDataChangedCount());
        // a later start holds the save from the beginning
        assertArrayEquals(SAVE, Robolectric.buildActivity(AftActivity.class).setup().get().backupAPI.data);

        // The backup service's side: the agent backs up under the save lock. Robolectric leaves
        // out FileBackupHelper's native file work, so no entity is written here.
        final AppBackupAgentHelper agent = Robolectric.setupBackupAgent(AppBackupAgentHelper.class);
        final ParcelFileDescriptor state = ParcelFileDescriptor.open(new File(agent.getCacheDir(), "state"),
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        // onBackup runs on its own thread so that this thread can hold SAVE_LOCK while the backup
        // tries to take it.
        Thread backupPass = new Thread(() -> {
            try {
                agent.onBackup(null, BackupDataOutputFactory.newInstance(), state);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        synchronized (BackupDataGoogleImpl.SAVE_LOCK) {
            backupPass.start();
            // Spins until the backup thread blocks on the lock; if that thread ends instead, the
            // isAlive check fails the test.
            while (backupPass.getState() != Thread.State.BLOCKED)
                assertTrue(backupPass.isAlive()); // it waits for the save in progress
        }
        // Leaving the synchronized block lets onBackup go on, and join waits for it to finish.
        backupPass.join();
    }

    @Test
    public void noSaveLoadsNothingAndEmptyDataKeepsTheOldSave() throws Exception {
        AbstractTask task = Engine.start().get().backupAPI;
        // With no save stored, isDone is false and data stays null.
        assertFalse(task.isDone());
        assertNull(task.data);

        task.data = SAVE;
        task.execute2();
        // An empty array is not written: the earlier save is kept and only one data change was
        // signalled.
        task.data = new byte[0];
        task.execute2();
        assertTrue(task.isDone());
        assertArrayEquals(SAVE, task.data);
        assertEquals(1, backup().getDataChangedCount());
    }

    @Test
    public void cloudSaveOfASignedInPlayerKeepsTheNextSaveAndLoadsOnAnotherDevice() throws Exception {
        AftActivity activity = Engine.start().get();
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        // Installing the services package lets GameAPI pick the Google Play Games adapter that is
        // cast to below.
        shadowOf(activity.getPackageManager()).installPackage(services);
        // nativeConnect starts a sign-in screen after the main looper runs, and answering it OK
        // and idling again connects the client.
        GameAPI.nativeConnect(1);
        ShadowLooper.idleMainLooper();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        GooglePlayGamesAPI games = (GooglePlayGamesAPI) activity.gameAPI;
        GoogleApiClient client = games.gameHelper.getApiClient();
        BackupDataGoogleImpl cloud = new BackupDataGoogleImpl(activity, games);

        byte[] cloudSave = "level=3;coins=120".getBytes();
        cloud.data = cloudSave;
        cloud.execute2();
        // The upload must already hold its own bytes: the snapshot below matches cloudSave, not
        // SAVE, and data keeps SAVE.
        cloud.data = SAVE; // the game fills in its next save while the upload runs
        // Polls because the upload runs off the test thread, until the snapshot opens with
        // content.
        Engine.await(() -> {
            Snapshot uploaded = Games.Snapshots.open(client, "GAME.SAV", false).await().getSnapshot();
            return uploaded != null && uploaded.getSnapshotContents().readFully().length > 0;
        });
        assertArrayEquals(cloudSave, Games.Snapshots.open(client, "GAME.SAV", false).await().getSnapshot().getSnapshotContents().readFully());
        assertArrayEquals(SAVE, cloud.data);

        // no local save (a new device): the snapshot is loaded into GAME.SAV
        activity.deleteFile("GAME.SAV");
        // With GAME.SAV gone, isDone returns false while the snapshot loads, and once complete is
        // set, data holds the cloud save.
        assertFalse(cloud.isDone());
        Engine.await(() -> cloud.complete);
        assertTrue(cloud.isDone());
        assertArrayEquals(cloudSave, cloud.data);
    }
}

package com.dorrovo.v3x.cloud.google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;
import android.os.ParcelFileDescriptor;

import com.dorrovo.aft.AftActivity;
import com.dorrovo.aft.Engine;
import com.dorrovo.v3x.AbstractTask;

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

@RunWith(RobolectricTestRunner.class)
public class BackupDataGoogleImplTest {
    private static final byte[] SAVE = "level=3".getBytes();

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
        save.execute2();
        assertEquals(1, backup().getDataChangedCount());

        save.data = null;
        assertTrue(save.isDone());
        assertArrayEquals(SAVE, save.data);
        controller.pause();
        assertEquals(2, backup().getDataChangedCount());
        // a later start holds the save from the beginning
        assertArrayEquals(SAVE, Robolectric.buildActivity(AftActivity.class).setup().get().backupAPI.data);

        // The backup service's side: the agent backs up under the save lock. Robolectric leaves
        // out FileBackupHelper's native file work, so no entity is written here.
        final AppBackupAgentHelper agent = Robolectric.setupBackupAgent(AppBackupAgentHelper.class);
        final ParcelFileDescriptor state = ParcelFileDescriptor.open(new File(agent.getCacheDir(), "state"),
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        Thread backupPass = new Thread(() -> {
            try {
                agent.onBackup(null, BackupDataOutputFactory.newInstance(), state);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        synchronized (BackupDataGoogleImpl.SAVE_LOCK) {
            backupPass.start();
            while (backupPass.getState() != Thread.State.BLOCKED)
                assertTrue(backupPass.isAlive()); // it waits for the save in progress
        }
        backupPass.join();
    }

    @Test
    public void noSaveLoadsNothingAndEmptyDataKeepsTheOldSave() throws Exception {
        AbstractTask task = Engine.start().get().backupAPI;
        assertFalse(task.isDone());
        assertNull(task.data);

        task.data = SAVE;
        task.execute2();
        task.data = new byte[0];
        task.execute2();
        assertTrue(task.isDone());
        assertArrayEquals(SAVE, task.data);
        assertEquals(1, backup().getDataChangedCount());
    }
}

/*
 * Registers the app-private file GAME.SAV with Android key/value backup under the key GAMESAVE.
 * Each backup and restore pass runs inside BackupDataGoogleImpl.SAVE_LOCK, so it does not overlap
 * that class's reads and writes of the same file, which take the same lock.
 */
package com.dorrovo.v3x.cloud.google;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class AppBackupAgentHelper extends BackupAgentHelper {

	@Override
	public void onCreate() {
		FileBackupHelper helper = new FileBackupHelper(this, "GAME.SAV");
		addHelper("GAMESAVE", helper);
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException {
		synchronized (BackupDataGoogleImpl.SAVE_LOCK) {
			super.onBackup(oldState, data, newState);
		}

	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException {
		synchronized (BackupDataGoogleImpl.SAVE_LOCK) {
			super.onRestore(data, appVersionCode, newState);
		}
	}

}

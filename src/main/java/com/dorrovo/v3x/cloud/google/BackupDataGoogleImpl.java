/*
 * Keeps the game's save bytes in the app-private file GAME.SAV and mirrors them to a Google Play
 * Games snapshot of the same name. execute2 writes the inherited data field to the file, asks
 * BackupManager for a backup, and starts a two-stage background upload that opens the snapshot,
 * resolves any conflict and commits the file's bytes. isDone reads the file back into data; when
 * the file is missing it starts a background load that opens the snapshot, resolves conflicts,
 * writes the contents to the file and sets complete. Every file access here holds SAVE_LOCK, which
 * AppBackupAgentHelper also takes. Snapshot opens, conflict resolutions and commits happen only
 * when getApiClient returns a client.
 */
package com.dorrovo.v3x.cloud.google;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.dorrovo.v3x.AbstractTask;
import com.dorrovo.v3x.AppActivity;
import com.dorrovo.v3x.Logger;
import com.dorrovo.v3x.game.google.GooglePlayGamesAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BackupDataGoogleImpl extends AbstractTask {

	/**
	 * Lock shared with AppBackupAgentHelper. It is held around every read and write of GAME.SAV in
	 * this class and around each system backup or restore pass, so these paths never interleave
	 * their file access.
	 */
	public static final Object[] SAVE_LOCK = new Object[] {};

	/**
	 * First gate in getApiClient. The constructor sets it only when Play services report SUCCESS,
	 * onActivityStarted sets it and onActivityStopped clears it, so snapshot work is skipped while
	 * the activity is stopped.
	 */
	boolean playServicesAvailable;

	BackupManager backupManager;

	/**
	 * True by default, which makes readFile and writeFile use the app-private GAME.SAV. When false
	 * they use fileName under AppActivity.instance.getStoragePath(null, false), and writeFile
	 * writes nothing if that path is null.
	 */
	boolean useLocalStorage = true;

	private GooglePlayGamesAPI gamesAPI;

	private Context appContext;


	public BackupDataGoogleImpl(Context applicationContext,
			GooglePlayGamesAPI gamesAPI) {
		super();

		appContext = applicationContext;
		label = "";
		backupManager = new BackupManager(applicationContext);
		// gamesAPI is set only when Play services report SUCCESS; otherwise getApiClient always
		// returns null and every snapshot path does nothing.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(appContext) == ConnectionResult.SUCCESS) {
			this.gamesAPI = gamesAPI;
			playServicesAvailable = true;
		}
	}

	Context getContext() {
		return appContext;
	}

	/**
	 * Re-evaluated on every call rather than cached, so a sign-out or disconnect between two calls
	 * in one method makes the later call return null. Each check guards the next dereference:
	 * isConnected is asked only once the helper's client is non-null.
	 */
	private GoogleApiClient getApiClient() {
		if (playServicesAvailable && gamesAPI != null
				&& gamesAPI.gameHelper != null
				&& gamesAPI.gameHelper.isSignedIn()
				&& !gamesAPI.gameHelper.hasSignInError()
				&& gamesAPI.gameHelper.getApiClient() != null
				&& gamesAPI.gameHelper.getApiClient()
						.isConnected()) {
			return gamesAPI.gameHelper.getApiClient();
		}
		return null;
	}

	/**
	 * Null or empty data does nothing. Under SAVE_LOCK the file is overwritten with the whole
	 * array, and dataChanged is reached only if the write did not throw. timestamp is scaled by
	 * 1000 for the played time, so 90 becomes 90000 ms. The upload runs later on its own thread
	 * and rereads the file, so it sends what is on disk at that moment, not this array.
	 */
	@Override
	public void execute2() throws IOException {
		if (data != null && data.length > 0) {
			synchronized (SAVE_LOCK) {
				FileOutputStream out = null;

				out = appContext.openFileOutput("GAME.SAV",
						Context.MODE_PRIVATE);

				if (out != null) {
					try {
						out.write(data);
					} finally {
						out.close();
					}
					backupManager.dataChanged();
				}

				saveToSnapshot("GAME.SAV", label,
						timestamp * 1000L);
			}
		}
	}

	/**
	 * Returns true once GAME.SAV exists, after copying its whole contents into data. Any
	 * IOException, a missing file included, starts loadFromSnapshot and returns false. That load
	 * runs in the background and, on success, writes the file and sets complete, so a later call
	 * finds the file and returns true. Other throwables are printed and also return false.
	 */
	@Override
	public boolean isDone() {
		synchronized (SAVE_LOCK) {
			try {
				FileInputStream in = appContext
						.openFileInput("GAME.SAV");
				if (in != null) {
					try {
						int size = (int) (in.getChannel().size());
						Logger.i("BackupDataGoogleImpl", "Found local save "
								+ size + " bytes");
						data = new byte[size];
						in.read(data);
					} finally {
						in.close();
					}
					return true;
				} else {
					loadFromSnapshot("GAME.SAV");
				}
			} catch (IOException e) {
				Logger.i("BackupDataGoogleImpl",
						"No local save. Trying snapshot...");
				loadFromSnapshot("GAME.SAV");
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Bound on conflict rounds. resolveSnapshot(result, 0) processes with retries 1, and each
	 * conflicting result recurses with one more. At retries 4 a fourth resolveConflict is still
	 * sent, but its result is not examined: a toast is shown and null is returned.
	 */
	static int maxConflictRetries = 4;

	/**
	 * Increments before processing, so callers pass how many rounds have already run.
	 */
	Snapshot resolveSnapshot(Snapshots.OpenSnapshotResult openResult, int retries) {
		return processSnapshotOpenResult(openResult, ++retries);
	}

	/**
	 * STATUS_OK and STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE both return the result's snapshot, a
	 * conflict is resolved and rechecked, and any other status returns null. Resolution blocks on
	 * await, so this must run off the main thread; both callers reach it from doInBackground.
	 */
	Snapshot processSnapshotOpenResult(Snapshots.OpenSnapshotResult openResult, int retries) {

		Snapshot snapshot = null;

		int status = openResult.getStatus().getStatusCode();

		Logger.i("BackupDataGoogleImpl",
				"processSnapshotOpenResult statusCode: " + status);
		if (status == GamesStatusCodes.STATUS_OK) {
			snapshot = openResult.getSnapshot();
		} else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) {
			snapshot = openResult.getSnapshot();
		} else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
			// Conflict. Resolve it
			Snapshot snapshot1 = openResult.getSnapshot();
			Snapshot snapshot2 = openResult.getConflictingSnapshot();

			Snapshot resolvedSnapshot = snapshot1;
			// The snapshot whose getMetadata().getPlayedTime() is larger wins; on a tie snapshot1 is kept.
			if (snapshot1.getMetadata().getPlayedTime() < snapshot2.getMetadata().getPlayedTime()) {
				// With played times 5000 and 7000, for example, snapshot2's data is kept.
				resolvedSnapshot = snapshot2;
			}

			// resolveConflict needs a client, so a connection lost at this point drops the
			// conflict and returns null.
			if (getApiClient() == null) {
				return null;
			}

			PendingResult<Snapshots.OpenSnapshotResult> p = Games.Snapshots
					.resolveConflict(getApiClient(), openResult.getConflictId(),
							resolvedSnapshot);
			Snapshots.OpenSnapshotResult result = p.await();

			if (retries < maxConflictRetries) {
				snapshot = resolveSnapshot(result, retries);
			} else {
				Logger.e("BackupDataGoogleImpl",
						"Could not resolve snapshot conflicts");
				// This runs in the background, and a toast needs the main thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getContext(),
								"Could not resolve snapshot conflicts",
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}
		return snapshot;
	}

	/**
	 * Copies GAME.SAV, read under SAVE_LOCK, into the snapshot and sets the label as description
	 * along with the played time. It then starts commitAndClose and returns the pending result for
	 * the caller to await. Returns null when there is no client or the read or copy throws; a null
	 * snapshot from failed resolution throws on getSnapshotContents and so also yields null.
	 */
	private PendingResult<Snapshots.CommitSnapshotResult> commitSnapshot(
			Snapshot snapshot, String fileName, String label, long playedTimeMillis) {

		PendingResult<Snapshots.CommitSnapshotResult> commit = null;

		// get a byte array of all data
		if (getApiClient() != null) {
			byte[] content;
			try {
				synchronized (SAVE_LOCK) {
					content = readFile(fileName);
				}
				Logger.i("BackupDataGoogleImpl", "commitSnapshot content of "
						+ fileName + " " + content.length);
				snapshot.getSnapshotContents().writeBytes(content);
			} catch (Throwable e) {
				Logger.i("BackupDataGoogleImpl",
						"commitSnapshot: Load failed: " + e);
				return commit;
			}


			Logger.i("BackupDataGoogleImpl",
					"commitSnapshot setDescription: " + label);
			Logger.i("BackupDataGoogleImpl",
					"commitSnapshot setPlayedTimeMillis: " + playedTimeMillis);

			SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
					.setDescription(label).setPlayedTimeMillis(playedTimeMillis).build();

			commit = Games.Snapshots.commitAndClose(getApiClient(),
					snapshot, metadataChange);
		}

		return commit;
	}

	/**
	 * With useLocalStorage set, this always reads GAME.SAV and fileName only matters for the
	 * storage path. The data field is left alone: the game may be filling it for its next save.
	 */
	private byte[] readFile(String fileName) throws IOException {
		FileInputStream in = null;

		if (useLocalStorage) {
			in = appContext.openFileInput("GAME.SAV");
		} else {
			String path = AppActivity.instance
					.getStoragePath(null, false);
			if (path != null) {
				File file = new File(path, fileName);
				in = new FileInputStream(file.getAbsolutePath());
			}
		}

		byte[] data = new byte[(int) (in.getChannel().size())];

		if (in != null) {
			try {
				in.read(data);
			} finally {
				in.close();
			}
		}
		return data;
	}

	/**
	 * Overwrites the target with the whole array. With useLocalStorage false and no storage path,
	 * it writes nothing and reports no error.
	 */
	private void writeFile(byte[] data, String fileName) throws IOException {
		FileOutputStream out = null;

		if (useLocalStorage) {
			out = appContext.openFileOutput("GAME.SAV",
					Context.MODE_PRIVATE);
		} else {
			String path = AppActivity.instance
					.getStoragePath(null, false);
			if (path != null) {
				File file = new File(path, fileName);
				out = new FileOutputStream(file.getAbsolutePath());
			}
		}

		if (out != null) {
			try {
				out.write(data);
			} finally {
				out.close();
			}
		}
	}

	/**
	 * Needs its own AsyncTask because it is called from saveToSnapshot's onPostExecute on the main
	 * thread, while resolveSnapshot and commit.await block. Any exception becomes a null result,
	 * which onPostExecute logs as a failed save.
	 */
	public void writeSnapshot(final Snapshots.OpenSnapshotResult openResult, 
			final String fileName, final String label, final long playedTimeMillis) {

		AsyncTask<Void, Void, Snapshots.CommitSnapshotResult> task = new AsyncTask<Void,
				Void, Snapshots.CommitSnapshotResult>() {
			@Override
			protected Snapshots.CommitSnapshotResult doInBackground(
					Void... params) {
				return saveInBackground(params);
			}

			@Override
			protected void onPostExecute(Snapshots.CommitSnapshotResult result) {
				logSaveResult(result);
			}

			protected Snapshots.CommitSnapshotResult saveInBackground(
					Void... params) {
				Snapshots.CommitSnapshotResult result = null;
				try {

					Snapshot snapshot = resolveSnapshot(
							openResult, 0 /* retries */);

					// Now commit the snapshot
					PendingResult<Snapshots.CommitSnapshotResult> commit = commitSnapshot(
							snapshot, fileName, label, playedTimeMillis);

					if (commit != null) {
						// perform synchronous save
						result = commit.await();
					}
				} catch (Throwable e) {
					// a failed save is reported as a null result
				}
				return result;
			}

			protected void logSaveResult(Snapshots.CommitSnapshotResult result) {
				if (result != null && result.getStatus().isSuccess()) {
					Logger.i("BackupDataGoogleImpl",
							"writeSnapshot: save completed " + fileName);
				} else {
					Logger.i("BackupDataGoogleImpl",
							"writeSnapshot: Save failed: " + fileName);
				}
			}
		};
		task.execute();
	}

	/**
	 * First stage of the upload. It opens the snapshot named fileName in the background, creating
	 * it if missing, then on the main thread passes a non-null result to writeSnapshot. No client,
	 * or any failure to open, yields null and the upload stops without a log.
	 */
	public void saveToSnapshot(final String fileName, final String label,
			final long playedTimeMillis) {

		try {
			AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> task = new AsyncTask<Void,
					Void, Snapshots.OpenSnapshotResult>() {
				@Override
				protected Snapshots.OpenSnapshotResult doInBackground(
						Void... params) {
					return openSnapshot(params);
				}

				@Override
				protected void onPostExecute(Snapshots.OpenSnapshotResult result) {
					onSnapshotOpened(result);
				}

				protected Snapshots.OpenSnapshotResult openSnapshot(
						Void... params) {
					Snapshots.OpenSnapshotResult result = null;
					try {
						if (getApiClient() == null) {
							throw new RuntimeException("Not available");
						}
						// Open the saved game using its name.
						result = Games.Snapshots
								.open(getApiClient(), fileName,
										true /* create if missing */)
								.await();
					} catch (Throwable e) {
						// ignore
					}
					return result;
				}

				protected void onSnapshotOpened(
						Snapshots.OpenSnapshotResult result) {
					// if the open worked, write the snapshot
					if (result != null) {
						writeSnapshot(result, fileName, label, playedTimeMillis);
					}
				}
			};

			task.execute();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns at once when no client is connected, leaving complete unchanged. Otherwise the open,
	 * conflict resolution and file write all run in doInBackground. Both success and failure
	 * statuses go to resolveSnapshot, which also handles a conflict status.
	 */
	public void loadFromSnapshot(final String fileName) {
		if (getApiClient() == null) {
			Logger.i("BackupDataGoogleImpl",
					"loadFromSnapshot: not connected");
			return;
		}

		Logger.i("BackupDataGoogleImpl", "loadFromSnapshot " + fileName);

		try {
			AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> task = new AsyncTask<Void,
					Void, Snapshots.OpenSnapshotResult>() {
				@Override
				protected Snapshots.OpenSnapshotResult doInBackground(
						Void... params) {
					// The snapshot is handled here, as resolving a conflict waits for its result,
					// which the main thread may not do.
					Snapshots.OpenSnapshotResult result = openSnapshot(params);
					onSnapshotOpened(result);
					return result;
				}

				protected Snapshots.OpenSnapshotResult openSnapshot(
						Void... params) {
					Snapshots.OpenSnapshotResult result = null;
					try {
						if (getApiClient() == null) {
							throw new RuntimeException("Not available");
						}
						result = Games.Snapshots
								.open(getApiClient(), fileName,
										true /* create if missing */)
								.await();
					} catch (Throwable e) {
						Logger.i("BackupDataGoogleImpl",
								"loadFromSnapshot: Games.Snapshots.open failed : "
										+ e);
					}
					return result;
				}

				protected void onSnapshotOpened(
						Snapshots.OpenSnapshotResult result) {
					// if the open worked, read the snapshot
					if (result == null) {
						Logger.i("BackupDataGoogleImpl",
								"loadFromSnapshot: no result");
						return;
					}

					try {
						Snapshot snapshot = null;

						if (result.getStatus().isSuccess()) {
							Logger.i("BackupDataGoogleImpl",
									"loadFromSnapshot succeeded");
							snapshot = resolveSnapshot(result, 0);
						} else {
							Logger.w("BackupDataGoogleImpl",
									"loadFromSnapshot failed");
							snapshot = resolveSnapshot(result, 0);
						}
						if (snapshot != null) {
							try {
								Logger.i(
										"BackupDataGoogleImpl",
										"loadFromSnapshot: unarchive "
												+ fileName
												+ " "
												+ snapshot.getMetadata()
														.getDescription());
								byte[] storedObj = snapshot.getSnapshotContents().readFully();
								Logger.i("BackupDataGoogleImpl",
										"loadFromSnapshot: size "
												+ storedObj.length);

								// Contents of 8 bytes or fewer count as no save: a 0-byte snapshot
								// leaves GAME.SAV and complete untouched, while 9 bytes are
								// written and complete is set.
								if (storedObj.length > 8) {
									synchronized (SAVE_LOCK) {
										writeFile(storedObj, fileName);
									}
									complete = true;
								}
							} catch (Throwable e) {
								Logger.i("BackupDataGoogleImpl",
										"loadFromSnapshot: Exception occurred "
												+ e);
							} finally {
								// Only read: close it unchanged.
								Games.Snapshots.discardAndClose(getApiClient(), snapshot);
							}
						}
					} catch (Throwable e) {
						Logger.i("BackupDataGoogleImpl",
								"loadFromSnapshot: load failed : " + e);
					}
				}
			};
			task.execute();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	// ++ interface ActivityLifecycleCallbacks

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	/**
	 * Method invoked when the given activity is started.
	 */
	@Override
	public void onActivityStarted(Activity activity) {
		// Set on every start and cleared on stop, so snapshot work is attempted only between the
		// two. If the constructor found no Play services, gamesAPI is still null and
		// getApiClient still returns null.
		playServicesAvailable = true;

	}

	/**
	 * Method invoked when the given activity is resumed.
	 */
	@Override
	public void onActivityResumed(Activity activity) {
	}

	/**
	 * Method invoked when the given activity is paused.
	 */
	@Override
	public void onActivityPaused(Activity activity) {
		// onPause
		backupManager.dataChanged();
	}

	/**
	 * Method invoked when the given activity is stopped.
	 */
	@Override
	public void onActivityStopped(Activity activity) {
		// onStop
		playServicesAvailable = false;
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	// -- interface ActivityLifecycleCallbacks
}

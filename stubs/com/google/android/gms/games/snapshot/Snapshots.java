// Stand-in for Play Games' saved games (not the real library): snapshots are kept in memory. With
// one device there is never a conflict to resolve.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.Map;

public class Snapshots {
	public static class OpenSnapshotResult {
		private final int status;
		private final Snapshot snapshot;

		OpenSnapshotResult(int status, Snapshot snapshot) {
			this.status = status;
			this.snapshot = snapshot;
		}

		public Status getStatus() {
			return new Status(status);
		}

		/** The snapshot opened. */
		public Snapshot getSnapshot() {
			return snapshot;
		}

		/** Id of the conflict; there is none. */
		public String getConflictId() {
			return null;
		}

		/** The conflicting snapshot; there is none. */
		public Snapshot getConflictingSnapshot() {
			return null;
		}
	}

	public static class CommitSnapshotResult {
		public Status getStatus() {
			return new Status(GamesStatusCodes.STATUS_OK);
		}
	}

	private final Map<String, Snapshot> saved = new HashMap<String, Snapshot>();

	/** Opens a copy of the saved snapshot, or a new one when create is set. */
	public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean create) {
		// Saves are keyed by player id and name and held only in memory, so they vanish with the
		// process.
		Snapshot stored = saved.get(client.getPlayerId() + "/" + name);
		Snapshot snapshot = new Snapshot(name);
		if (stored != null) {
			snapshot.metadata.description = stored.metadata.description;
			snapshot.metadata.playedTime = stored.metadata.playedTime;
			snapshot.contents.writeBytes(stored.contents.bytes);
		}
		int status = (stored != null || create) ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND;
		return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(status, status == GamesStatusCodes.STATUS_OK ? snapshot : null));
	}

	public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
		// The conflictId is ignored, and the given snapshot is returned as resolved without being
		// stored.
		return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(GamesStatusCodes.STATUS_OK, snapshot));
	}

	/** Closes a snapshot and keeps nothing of its changes; the stand-in holds no snapshot open. */
	public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
	}

	public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
			SnapshotMetadataChange change) {
		if (change.description != null)
			snapshot.metadata.description = change.description;
		snapshot.metadata.playedTime = change.playedTime;
		saved.put(client.getPlayerId() + "/" + snapshot.name, snapshot);
		// Commit always reports STATUS_OK here; the real call can fail.
		return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult());
	}
}

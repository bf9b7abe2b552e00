// Stand-in for Play Games' snapshot metadata change (not the real library).
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {
	String description;
	/**
	 * Zero when never set, yet commitAndClose still stores it.
	 */
	long playedTime;

	public static class Builder {
		private final SnapshotMetadataChange change = new SnapshotMetadataChange();

		/** Sets the description. */
		public Builder setDescription(String description) {
			change.description = description;
			return this;
		}

		/** Sets the played time in milliseconds. */
		public Builder setPlayedTimeMillis(long playedTimeMillis) {
			change.playedTime = playedTimeMillis;
			return this;
		}

		/** Builds the change. */
		public SnapshotMetadataChange build() {
			return change;
		}
	}
}

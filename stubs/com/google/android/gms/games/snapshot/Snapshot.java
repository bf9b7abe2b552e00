// Stand-in for a Play Games saved-game snapshot (not the real library): metadata and contents.
package com.google.android.gms.games.snapshot;

public class Snapshot {
	final String name;
	final Metadata metadata = new Metadata();
	final Contents contents = new Contents();

	Snapshot(String name) {
		this.name = name;
	}

	public Metadata getMetadata() {
		return metadata;
	}

	public Contents getSnapshotContents() {
		return contents;
	}

	public static class Metadata {
		String description = "";
		long playedTime;

		/** Description. */
		public String getDescription() {
			return description;
		}

		/** Played time in milliseconds. */
		public long getPlayedTime() {
			return playedTime;
		}
	}

	public static class Contents {
		byte[] bytes = new byte[0];

		/** Writes the contents. */
		public boolean writeBytes(byte[] content) {
			// Writing here always succeeds and keeps a copy; the real call can return false when
			// the write fails.
			bytes = content.clone();
			return true;
		}

		/** Reads the contents. */
		public byte[] readFully() {
			return bytes.clone();
		}
	}
}

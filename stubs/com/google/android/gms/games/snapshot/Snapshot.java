// Stand-in for a Play Games saved-game snapshot (not the real library): metadata and contents.
package com.google.android.gms.games.snapshot;

public class Snapshot {
	final String name;
	final Metadata metadata = new Metadata();
	final Contents contents = new Contents();

	Snapshot(String name) {
		this.name = name;
	}

	public Metadata b() {
		return metadata;
	}

	public Contents c() {
		return contents;
	}

	public static class Metadata {
		String description = "";
		long playedTime;

		/** Description. */
		public String i() {
			return description;
		}

		/** Played time in milliseconds. */
		public long j() {
			return playedTime;
		}
	}

	public static class Contents {
		byte[] bytes = new byte[0];

		/** Writes the contents. */
		public boolean a(byte[] content) {
			bytes = content.clone();
			return true;
		}

		/** Reads the contents. */
		public byte[] d() {
			return bytes.clone();
		}
	}
}

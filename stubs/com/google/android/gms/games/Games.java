// Stand-in for Play Games' entry points (not the real library): leaderboards and snapshots are
// kept in memory; dashboards are intents, so achievements, shown only there, keep nothing. Every
// call needs a connected client.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.snapshot.Snapshots;

public class Games {
	public static final Leaderboards Leaderboards = new Leaderboards();
	public static final Snapshots Snapshots = new Snapshots();

	/** A dashboard screen, as an intent for startActivityForResult. */
	public static Intent screen(GoogleApiClient client, String name) {
		client.getPlayerId();
		return new Intent(Games.class.getName() + "." + name);
	}

	public static class Players {
		public static String getCurrentPlayerId(GoogleApiClient client) {
			return client.getPlayerId();
		}
	}

	public static class Achievements {
		/** Unlocks an achievement. */
		public static void unlock(GoogleApiClient client, String id) {
			client.getPlayerId();
		}

		/** Reveals a hidden achievement. */
		public static void reveal(GoogleApiClient client, String id) {
			client.getPlayerId();
		}

		public static Intent getAchievementsIntent(GoogleApiClient client) {
			return screen(client, "ACHIEVEMENTS");
		}
	}

	/** The third dashboard page. */
	public static class i {
		public static Intent a(GoogleApiClient client) {
			return screen(client, "I");
		}
	}
}

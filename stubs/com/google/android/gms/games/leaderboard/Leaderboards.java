// Stand-in for Play Games' leaderboards (not the real library): submitted scores are kept in
// memory and loaded back ranked, highest first. There is one local player, so the public and
// social collections hold the same scores.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;
import android.text.format.DateUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Leaderboards {
	public static class LoadScoresResult {
		private final List<LeaderboardScore> scores;

		LoadScoresResult(List<LeaderboardScore> scores) {
			this.scores = scores;
		}

		public Status getStatus() {
			return new Status(GamesStatusCodes.STATUS_OK);
		}

		public Scores getScores() {
			return new Scores();
		}

		public class Scores {
			public int getCount() {
				return scores.size();
			}

			public LeaderboardScore get(int i) {
				return scores.get(i);
			}
		}
	}

	private final Map<String, List<LeaderboardScore>> boards = new HashMap<String, List<LeaderboardScore>>();

	/** Submits a score of the signed-in player. */
	public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score, String tag) {
		if (!boards.containsKey(leaderboardId))
			boards.put(leaderboardId, new ArrayList<LeaderboardScore>());
		// Every submission is kept as its own entry, so one player can hold several ranks; Play
		// Games keeps only each player's best score per time span.
		boards.get(leaderboardId).add(new LeaderboardScore(new Player(client.getPlayerId()), score, tag,
				System.currentTimeMillis(), 0));
	}

	/** Loads the top scores. */
	public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId, int timeSpan,
			int collection, int maxResults) {
		return load(client, leaderboardId, timeSpan, maxResults, false);
	}

	/** Loads the scores around the signed-in player's best. */
	public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId, int timeSpan,
			int collection, int maxResults) {
		return load(client, leaderboardId, timeSpan, maxResults, true);
	}

	private synchronized PendingResult<LoadScoresResult> load(GoogleApiClient client, String leaderboardId,
			int timeSpan, int maxResults, boolean centered) {
		String me = client.getPlayerId();
		long now = System.currentTimeMillis();
		List<LeaderboardScore> ranked = new ArrayList<LeaderboardScore>();
		// Daily and weekly mean the last 24 hours and 7 days here, where Play Games resets them on
		// fixed clock boundaries.
		if (boards.containsKey(leaderboardId))
			for (LeaderboardScore s : boards.get(leaderboardId))
				if ((timeSpan != LeaderboardVariant.TIME_SPAN_DAILY || now - s.time < DateUtils.DAY_IN_MILLIS)
						&& (timeSpan != LeaderboardVariant.TIME_SPAN_WEEKLY || now - s.time < DateUtils.WEEK_IN_MILLIS))
					ranked.add(s);
		Collections.sort(ranked, new Comparator<LeaderboardScore>() {
			@Override
			public int compare(LeaderboardScore l, LeaderboardScore r) {
				return Long.compare(r.score, l.score);
			}
		});
		int from = 0;
		if (centered) {
			while (from < ranked.size() && !ranked.get(from).player.id.equals(me))
				from++;
			from = Math.max(0, Math.min(from - maxResults / 2, ranked.size() - maxResults));
		}
		List<LeaderboardScore> page = new ArrayList<LeaderboardScore>();
		for (int i = from; i < Math.min(ranked.size(), from + maxResults); i++) {
			LeaderboardScore s = ranked.get(i);
			page.add(new LeaderboardScore(s.player, s.score, s.tag, s.time, i + 1));
		}
		return new PendingResult<LoadScoresResult>(new LoadScoresResult(page));
	}

	public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
		return Games.screen(client, "LEADERBOARDS");
	}
}

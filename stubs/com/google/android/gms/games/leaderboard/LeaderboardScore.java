// Stand-in for a Play Games leaderboard score (not the real library).
package com.google.android.gms.games.leaderboard;

import android.net.Uri;

import com.google.android.gms.games.Player;

public class LeaderboardScore {
	final Player player;
	final long score, time, rank;
	final String tag;

	LeaderboardScore(Player player, long score, String tag, long time, long rank) {
		this.player = player;
		this.score = score;
		this.tag = tag;
		this.time = time;
		this.rank = rank;
	}

	/** Rank, from 1. */
	public long getRank() {
		return rank;
	}

	/** Raw score. */
	public long getRawScore() {
		return score;
	}

	/** Submission time in milliseconds. */
	public long getTimestampMillis() {
		return time;
	}

	/** Display name of the player. */
	public String getScoreHolderDisplayName() {
		return player.name;
	}

	/** High-resolution picture of the player. */
	public Uri getScoreHolderHiResImageUri() {
		return player.hiResIcon;
	}

	/** Picture of the player. */
	public Uri getScoreHolderIconImageUri() {
		return player.icon;
	}

	public Player getScoreHolder() {
		return player;
	}

	/** Score tag. */
	public String getScoreTag() {
		return tag;
	}
}

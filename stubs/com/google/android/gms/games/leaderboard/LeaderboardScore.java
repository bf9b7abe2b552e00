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
	public long b() {
		return rank;
	}

	/** Raw score. */
	public long e() {
		return score;
	}

	/** Submission time in milliseconds. */
	public long f() {
		return time;
	}

	/** Display name of the player. */
	public String g() {
		return player.name;
	}

	/** High-resolution picture of the player. */
	public Uri h() {
		return player.hiResIcon;
	}

	/** Picture of the player. */
	public Uri i() {
		return player.icon;
	}

	public Player j() {
		return player;
	}

	/** Score tag. */
	public String k() {
		return tag;
	}
}

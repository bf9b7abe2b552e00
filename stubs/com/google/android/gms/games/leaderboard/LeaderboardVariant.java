// Stand-in for Play Games' leaderboard variants (not the real library).
package com.google.android.gms.games.leaderboard;

public class LeaderboardVariant {
	public static final int TIME_SPAN_DAILY = 0;
	public static final int TIME_SPAN_WEEKLY = 1;
	public static final int COLLECTION_PUBLIC = 0;
	public static final int COLLECTION_SOCIAL = 1;
}

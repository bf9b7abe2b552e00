/*
 * Declares the operations a game-service backend provides: scores, achievements, dashboard,
 * sign-in and image loading. It also offers static entry points that forward to
 * AppActivity.instance.gameAPI and return fixed fallbacks such as -1 or 0 when no backend is set.
 * A static table maps player ids to PlayerInfo; addPlayer fills it, and the id, display-name and
 * photo lookups read it.
 */
package com.dorrovo.v3x.game;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.dorrovo.v3x.AppActivity;
import com.dorrovo.v3x.URLRequest;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class GameAPI implements Application.ActivityLifecycleCallbacks {

	abstract public int getDashboardStatus();

	abstract public int getResultScoreCount(int requestId);

	abstract public int retrieveScores(String leaderboardId, int collection,
			int timeSpan, int maxResults, int flags);

	abstract public int reportScore(String leaderboardId, long score, long scoreTag);

	abstract public int reportAchievement(String achievementId, boolean unlock);

	abstract public String getResultScoresRow(int requestId, int rowIndex);

	abstract public int showDashboard(int page);

	abstract public void onActivityResult(int requestCode, int resultCode,
			Intent data);

	public abstract int isSignedIn();

	public abstract int connect(int mode);

	public abstract void loadImage(final URLRequest.DownloadTask downloadTask,
			int maxSize, Uri iconUri);

	/**
	 * nativeGetPlayerID returns this only while the backend reports signed in; otherwise that
	 * method returns "nullptr".
	 */
	public static String playerId;

	public static boolean connected = false;

	public class PlayerInfo {
		public String displayName;

		public String iconUrl;

		public String hiResIconUrl;
	}

	public abstract int challengeScore(String leaderboardId, long score,
			long scoreTag);

	// player IDs mapped to their info
	static Hashtable<String, PlayerInfo> players = new Hashtable<String, PlayerInfo>();

	/**
	 * Ignores a null id or player; an id already present has its info replaced.
	 */
	public static void addPlayer(String playerID, PlayerInfo player) {
		if (player != null) {
			if (playerID != null) {
				if (players != null) {
					players.put(playerID, player);
				}
			}
		}
	}

	/**
	 * Linear scan over all ids. Hashtable key order is not defined, so when two players share a
	 * display name either id may be returned. Returns null when none matches.
	 */
	public static String reverseLookupFromAlias(String name) {
		Enumeration<String> iter = players.keys();

		while (iter.hasMoreElements()) {
			String id = iter.nextElement();

			PlayerInfo p = players.get(id);

			if (p.displayName.equals(name)) {
				return id; // first one found
			}
		}
		return null; // nothing
	}

	public static PlayerInfo getPlayer(String id) {
		if (players.containsKey(id)) {
			return players.get(id);
		}
		return null;
	}

	/**
	 * A non-zero smallphoto selects hiResIconUrl and zero selects iconUrl. An unknown id, or a
	 * null chosen URL, gives an empty string rather than null.
	 */
	public static String nativeGetPhotoURL(String id, int smallphoto) {
		PlayerInfo obj = getPlayer(id);
		if (obj == null) {
			return "";
		}
		if (smallphoto != 0) {
			if (obj.hiResIconUrl != null) {
				return obj.hiResIconUrl;
			}
		} else {
			if (obj.iconUrl != null) {
				return obj.iconUrl;
			}
		}
		return "";
	}

	/**
	 * Both branches return displayName, so smallphoto has no effect. An unknown id gives an empty
	 * string.
	 */
	public static String nativeGetDisplayName(String id, int smallphoto) {
		PlayerInfo obj = getPlayer(id);
		if (obj == null) {
			return "";
		}

		if (smallphoto != 0) {
			return obj.displayName;
		} else {
			return obj.displayName;
		}
	}

	public static int nativeGetResultScoreResults(int requestId) {
		if (AppActivity.instance.gameAPI == null) {
			return -1;
		}
		return AppActivity.instance.gameAPI.getResultScoreCount(requestId);
	}

	/**
	 * With no backend, returns the fixed row ";;;;" instead of null.
	 */
	public static String nativeGetResultScoresRow(int requestId, int rowIndex) {
		if (AppActivity.instance.gameAPI == null) {
			return ";;;;";
		}
		return AppActivity.instance.gameAPI.getResultScoresRow(requestId, rowIndex);
	}

	/**
	 * Returns -1 for any arguments and never reaches a backend.
	 */
	public static int nativeRetrievesPlayerScore(String catid, int senderIndex,
			int commId, int id) {
		return -1;
	}

	public static int nativeRetrievesScores(String leaderboardId,
			int collection, int timeSpan, int maxResults, int flags) {
		if (AppActivity.instance.gameAPI == null) {
			return -1;
		}
		return AppActivity.instance.gameAPI
				.retrieveScores(leaderboardId, collection, timeSpan, maxResults, flags);
	}

	public static int nativeReportScore(String leaderBoardId, long score,
			long scoreTag) {
		if (AppActivity.instance.gameAPI == null) {
			return -1;
		}
		return AppActivity.instance.gameAPI
				.reportScore(leaderBoardId, score, scoreTag);
	}

	public static int nativeChallengeScore(String leaderBoardId, long score,
			long scoreTag) {
		if (AppActivity.instance.gameAPI == null) {
			return -1;
		}
		return AppActivity.instance.gameAPI.challengeScore(leaderBoardId, score,
				scoreTag);
	}
	
	public static int nativeReportAchievement(String achievementId, boolean unlock) {
		if (AppActivity.instance.gameAPI == null) {
			return -1;
		}
		return AppActivity.instance.gameAPI.reportAchievement(achievementId, unlock);
	}

	public static int nativeShowDashboard(int page) {
		if (AppActivity.instance.gameAPI == null) {
			return -1;
		}
		return AppActivity.instance.gameAPI.showDashboard(page);
	}

	public static int nativeGetDashboardStatus() {
		if (AppActivity.instance.gameAPI == null) {
			return -1;
		}
		return AppActivity.instance.gameAPI.getDashboardStatus();
	}

	/**
	 * Returns 0 rather than -1 when there is no backend, the same value a backend reporting not
	 * signed in would give.
	 */
	public static int nativeIsSignedIn() {
		if (AppActivity.instance.gameAPI == null) {
			return 0;
		}
		return AppActivity.instance.gameAPI.isSignedIn();
	}

	/**
	 * Recreates the player table if it is null before forwarding, so later addPlayer and lookups
	 * have a table. The table is created even when the call then returns -1 for a missing backend.
	 */
	public static int nativeConnect(int mode) {
		if (players == null) {
			players = new Hashtable<String, PlayerInfo>();
		}

		if (AppActivity.instance.gameAPI == null) {
			return -1;
		}
		return AppActivity.instance.gameAPI.connect(mode);
	}

	/**
	 * Gives the literal string "nullptr", not a null reference, unless a backend exists, reports
	 * non-zero from isSignedIn and playerId is set.
	 */
	public static String nativeGetPlayerID() {
		if (AppActivity.instance.gameAPI != null
				&& (AppActivity.instance.gameAPI.isSignedIn() != 0) && (playerId != null)) {
			return playerId;
		}
		return "nullptr";
	}
}

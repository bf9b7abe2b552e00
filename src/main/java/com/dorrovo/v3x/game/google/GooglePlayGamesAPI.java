/*
 * Connects the game's GameAPI calls to Google Play Games for sign-in, leaderboards, achievements,
 * dashboard screens and player images. Leaderboard reads are asynchronous: retrieveScores hands
 * out a request id and queues the load on a single background thread, and the result callback
 * stores the answer under that id. The caller then polls getResultScoreCount until it stops
 * returning -1, and reads each row with getResultScoresRow. Lifecycle callbacks react only to the
 * activity given to the constructor: once connect has run, they forward start and stop to
 * GameHelper, and pause and stop discard cached results. Sign-in, dashboard and image work is
 * posted to that activity's UI thread.
 */
package com.dorrovo.v3x.game.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.dorrovo.v3x.Logger;
import com.dorrovo.v3x.URLRequest;
import com.dorrovo.v3x.game.GameAPI;

import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GooglePlayGamesAPI extends GameAPI
implements
GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener {

    /**
     * The queue is unbounded, so background tasks are never rejected for lack of space; they wait
     * here until the single worker thread is free.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
    private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;
    /**
     * With one core thread and one maximum thread, score loads and submissions run one at a time,
     * in the order they were queued. Because the core size equals the maximum, the 30-second
     * keep-alive does not end the core thread under the executor's default settings.
     */
    static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30, KEEP_ALIVE_UNIT, workQueue);
    private static void runOnBackgroundThread(Runnable runnable)
    {
        executor.execute(runnable);
    }

    public GameHelper gameHelper;
    private Context context;
    /**
     * Finished leaderboard loads, keyed by the id that retrieveScores returned. Callback threads
     * write to this table while game calls read it, and Hashtable synchronizes each single call.
     */
    private Hashtable<Integer, Leaderboards.LoadScoresResult> scoreResults;
    /**
     * Ids whose load threw before a result callback could be set; getResultScoreCount checks this
     * table first.
     */
    private Hashtable<Integer, String> scoreErrors;
    private int requestCounter;
    boolean connecting;
    /**
     * Dashboard status for getDashboardStatus: showDashboard sets 1 when it launches a screen, -1
     * when sign-in is required or the launch throws, and onActivityResult replaces it with the
     * activity result.
     */
    private int resultCode;
    private ImageManager imageManager;

    public GooglePlayGamesAPI(FragmentActivity activity)
    {
        context = activity;
        gameHelper = new GameHelper(activity, this);
        scoreResults = new Hashtable<Integer, Leaderboards.LoadScoresResult>();
        scoreErrors = new Hashtable<Integer, String>();
        imageManager = ImageManager.create(activity);
    }

    /**
     * Stores the holder of a leaderboard entry through addPlayer, keyed by player id. A missing
     * icon URI becomes an empty string, so the stored URL fields are never null.
     */
    private void addScorePlayer(LeaderboardScore score)
    {
        PlayerInfo playerInfo = new PlayerInfo();
        playerInfo.displayName = score.getScoreHolderDisplayName();
        if (score.getScoreHolderIconImageUri() != null) {
            playerInfo.iconUrl = score.getScoreHolderIconImageUri().toString();
        }
        else {
            playerInfo.iconUrl = "";
        }
        if (score.getScoreHolderHiResImageUri() != null) {
            playerInfo.hiResIconUrl = score.getScoreHolderHiResImageUri().toString();
        }
        else {
            playerInfo.hiResIconUrl = "";
        }
        addPlayer(score.getScoreHolder().getPlayerId(), playerInfo);
    }

    private FragmentActivity getSupportActivity()
    {
        // The cast holds because the constructor only receives a FragmentActivity.
        return (FragmentActivity)context;
    }

    private GoogleApiClient getApiClient()
    {
        return gameHelper.getApiClient();
    }

    // ActivityLifecycleCallbacks

    @Override
    public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
        // Every lifecycle callback first compares the activity with the one given to the
        // constructor, so other activities in the app are ignored.
        if (activity != context) return;
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        if (activity != context) return;
    }

    @Override
    public void onActivityPaused(final Activity activity) {
        if (activity != context) return;
        // Clearing both tables means that any id issued earlier reads as pending (-1) unless its
        // callback stores a result later.
        scoreResults.clear();
        scoreErrors.clear();
    }

    @Override
    public void onActivityStarted(final Activity activity) {
        if (activity != context) return;
        Logger.v("GooglePlayGames", "onActivityStarted");
        // The GameHelper is started only after connect has set connected, so an app that never
        // asked to connect does not sign in when it returns to the foreground.
        if (connected) {
            gameHelper.onStart();
        }
    }

    @Override
    public void onActivityStopped(final Activity activity) {
        if (activity != context) return;
        Logger.v("GooglePlayGames", "onActivityStopped");
        scoreResults.clear();
        scoreErrors.clear();
        if (connected) {
            gameHelper.onStop();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (activity != context) return;
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        if (activity != context) return;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.v("GooglePlayGames", "onActivityResult");
        // GameHelper sees every result first, which lets it finish sign-in flows, before the
        // dashboard code is checked.
        gameHelper.onActivityResult(requestCode, resultCode, data);
        // 9005: request code of the dashboard screens
        if(requestCode == 9005)
            this.resultCode = resultCode;
    }

    @Override
    public int getResultScoreCount(int requestId)
    {
        // There are three outcomes: -1 means the id is still pending or unknown, 0 means the load
        // failed, returned a non-OK status or had no score buffer, and a positive number is the
        // count of rows. For example, a completed load of 10 entries returns 10.
        int result = 0;
        if (scoreErrors.containsKey(requestId))
        {
            // failed request: no scores
        } else if (scoreResults.containsKey(requestId)) {
            Logger.v("GooglePlayGames", "getResultScoresResults");
            Leaderboards.LoadScoresResult loadScoresResult = scoreResults.get(requestId);
            if (loadScoresResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                if (loadScoresResult.getScores() != null) {
                    result = loadScoresResult.getScores().getCount();
                    Logger.e("GooglePlayGames", "| LoadScoresResult: " + result + " score(s)");
                } else {
                    Logger.e("GooglePlayGames", "| LoadScoresResult: null");
                }
            } else {
                Logger.e("GooglePlayGames", "| LoadScoresResult statusCode "+ loadScoresResult.getStatus().getStatusCode());
            }
        } else {
            result = -1;
        }
        return result;
    }

    @Override
    public String getResultScoresRow(int requestId, int rowIndex)
    {
        // This default is returned for an unknown id, a non-OK status, or any throwable, such as
        // rowIndex falling outside the loaded scores.
        String result = ";;;;;";
        if (scoreResults.containsKey(requestId))
        {
            try {
                Leaderboards.LoadScoresResult loadScoresResult = scoreResults.get(requestId);
                if (loadScoresResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                    LeaderboardScore score;

                    score = loadScoresResult.getScores().get(rowIndex);
                    // Milliseconds are turned into whole seconds by integer division, so
                    // 1,700,000,000,999 ms becomes 1,700,000,000.
                    long timestamp = score.getTimestampMillis() / 1000;
                    // The row is rank;rawScore;tag;playerId;seconds. A score reported with tag 42
                    // comes back with "42", because reportScore sends the tag as a decimal string,
                    // and a missing tag reads as "0".
                    result = score.getRank() + ";"
                            + score.getRawScore() + ";"
                            + (score.getScoreTag() != null ? score.getScoreTag() : "0") + ";"
                            + score.getScoreHolder().getPlayerId() + ";"
                            + timestamp;
                    Logger.v("GooglePlayGames", result);

                    // Reading a row also records its player, so the player details are available
                    // once the rows have been read.
                    addScorePlayer(score);
                } else {
                    Logger.e("GooglePlayGames", "| Not found");
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public int retrieveScores(final String leaderboardId, final int collection, final int timeSpan, final int maxResults, final int flags)
    {
        Logger.v("GooglePlayGames", "queryScores " + leaderboardId + ", " + maxResults);
        if (gameHelper.isSignedIn()) {
            // The id is taken by pre-increment, so the first request gets 1. Since 0 is returned
            // when not signed in, 0 is never a valid id.
            final int requestId = ++requestCounter;
            GooglePlayGamesAPI.runOnBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    boolean useOverlay = (flags & 1) != 0;
                    // Bit value 2 of flags selects the player-centered window instead of the top
                    // scores; for example, flags 3 and 2 both select it.
                    boolean playerCentered = (flags & 2) != 0;
                    try {
                        // The requested size is clamped to 1..25, so 40 becomes 25 and 0 or a
                        // negative number becomes 1.
                        int maxResultsLimited = maxResults;
                        if (maxResults > 25) {
                            maxResultsLimited = 25;
                        } else if (maxResults < 1) {
                            maxResultsLimited = 1;
                        }
                        if (playerCentered) {
                            // A collection of 0 asks for public scores, and any other value asks
                            // for social scores.
                            Games.Leaderboards.loadPlayerCenteredScores(getApiClient(), leaderboardId, timeSpan,
                                    (collection == 0 ? LeaderboardVariant.COLLECTION_PUBLIC : LeaderboardVariant.COLLECTION_SOCIAL), maxResultsLimited)
                                    .setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>() {
                                        @Override
                                        public void onResult(Leaderboards.LoadScoresResult loadScoresResult) {
                                            Logger.v("GooglePlayGames", "loadPlayerCenteredScores: has completed");
                                            Logger.v("GooglePlayGames", loadScoresResult.toString());
                                            // The result is stored only when the callback fires.
                                            // Until then the id reads as pending in
                                            // getResultScoreCount.
                                            scoreResults.put(requestId, loadScoresResult);
                                        }
                                    });
                        } else {
                            Games.Leaderboards.loadTopScores(getApiClient(), leaderboardId, timeSpan,
                                    (collection == 0 ? LeaderboardVariant.COLLECTION_PUBLIC : LeaderboardVariant.COLLECTION_SOCIAL), maxResultsLimited)
                                    .setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>() {
                                        @Override
                                        public void onResult(Leaderboards.LoadScoresResult loadScoresResult) {
                                            Logger.v("GooglePlayGames", "loadTopScores: completed");
                                            Logger.v("GooglePlayGames", loadScoresResult.toString());
                                            scoreResults.put(requestId, loadScoresResult);
                                        }
                                    });
                        }
                    } catch (Exception e) {
                        Logger.e("GooglePlayGames", "retrievesScores failed");
                        e.printStackTrace();
                        // Marking the id as failed stops the poller from waiting forever on a load
                        // that never started.
                        scoreErrors.put(requestId, "");
                    }
                }
            });
            Logger.v("GooglePlayGames", "=>" + requestCounter);
            // This returns the counter value just assigned as requestId, which the caller polls
            // with.
            return requestCounter;
        } else {
            Logger.e("GooglePlayGames", "Not logged in !");
        }
        return 0;
    }

    @Override
    public int reportScore(final String leaderboardId, final long score, final long scoreTag)
    {
        if (gameHelper.isSignedIn()) {
            runOnBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The tag is sent as its decimal text, which getResultScoresRow later
                        // returns as the tag field.
                        Games.Leaderboards.submitScore(getApiClient(), leaderboardId, score, Long.toString(scoreTag));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // No new id is taken here; the current counter value is returned unchanged, or 0 when
            // not signed in.
            return requestCounter;
        }
        return 0;
    }

    @Override
    public int challengeScore(final String leaderboardId, final long score, final long scoreTag)
    {
        if (gameHelper.isSignedIn()) {
            runOnBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // This submits the same way as reportScore, but the method returns 0
                        // whether or not a submission was queued.
                        Games.Leaderboards.submitScore(getApiClient(), leaderboardId, score, Long.toString(scoreTag));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        return 0;
    }

    @Override
    public int reportAchievement(String achievementId, boolean unlock)
    {
        // The call is made on the calling thread rather than the executor. It returns 0 once the
        // call is made, and -1 if not signed in or if it throws.
        if (gameHelper.isSignedIn()) {
            try {
                Logger.i("GooglePlayGames", "Unlock " + achievementId);
                // When unlock is false, the achievement is only revealed and stays locked.
                if (unlock) {
                    Games.Achievements.unlock(getApiClient(), achievementId);
                } else {
                    Games.Achievements.reveal(getApiClient(), achievementId);
                }
                return 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Logger.w("GooglePlayGames", "Not signed in !");
        }
        return -1;
    }

    // GoogleApiClient callbacks
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        Logger.e("GooglePlayGames", "onConnectionFailed");
        // playerId is null after a failed connection, and empty after a connection without sign-in
        // (see onConnected).
        playerId = null;
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        Logger.e("GooglePlayGames", "onConnected");
        if (gameHelper.isSignedIn()) {
            playerId = Games.Players.getCurrentPlayerId(getApiClient());
        } else {
            playerId = "";
        }
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        Logger.w("GooglePlayGames", "onConnectionSuspended");
    }

    @Override
    public int isSignedIn()
    {
        return gameHelper.isSignedIn() ? 1 : 0;
    }

    @Override
    public int connect(final int mode)
    {
        Logger.i("GooglePlayGames", "connect : " + mode);
        // Both the local flag and GameHelper must report connecting for a call to be refused. That
        // way a flag left set cannot block later attempts once GameHelper has stopped connecting.
        if (connecting && gameHelper.isConnecting()) {
            Logger.e("GooglePlayGames", "Already connecting");
            return -1;
        } else if (gameHelper != null && gameHelper.isSignedIn()) {
            Logger.e("GooglePlayGames", "Already signed in");
            return -1;
        } else {
            // Setting connected lets later activity start and stop events drive GameHelper.onStart
            // and onStop.
            connected = true;
            connecting = true;
            getSupportActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A nonzero mode starts the interactive sign-in flow, while 0 calls
                    // GameHelper.onStart.
                    if (mode != 0) {
                        gameHelper.beginUserInitiatedSignIn();
                    } else {
                        gameHelper.onStart();
                    }
                    // The flag is cleared on the UI thread right after the sign-in call returns,
                    // not when the connection completes.
                    connecting = false;
                }
            });
            return 0;
        }
    }

    @Override
    public int getDashboardStatus() {
        return resultCode;
    }

    @Override
    public int showDashboard(final int page) {
        if (gameHelper.isSignedIn()) {
            // The status is set before the screen is posted, so a poller sees 1 until
            // onActivityResult or the catch below replaces it.
            resultCode = 1;
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent;
                        // Page values outside 0..2 fall back to the all-leaderboards screen.
                        switch (page) {
                            case 0:
                                intent = Games.Leaderboards.getAllLeaderboardsIntent(getApiClient());
                                break;
                            case 1:
                                intent = Games.Achievements.getAchievementsIntent(getApiClient());
                                break;
                            case 2:
                                intent = Games.i.a(getApiClient());
                                break;
                            default:
                                intent = Games.Leaderboards.getAllLeaderboardsIntent(getApiClient());
                                break;
                        }
                        // Request code 9005 is what onActivityResult matches to record the
                        // screen's result.
                        getSupportActivity().startActivityForResult(intent, 9005);
                    }
                    catch (Throwable t) {
                        // If building or launching the intent throws, the helper signs out and
                        // starts the interactive sign-in again, and the status becomes -1.
                        gameHelper.signOut();
                        gameHelper.beginUserInitiatedSignIn();
                        resultCode = -1;
                    }
                }
            });
        } else {
            gameHelper.signOut();
            gameHelper.beginUserInitiatedSignIn();
            resultCode = -1;
            return -1;
        }
        return 0;
    }

    @Override
    public void loadImage(final URLRequest.DownloadTask task, final int width, final Uri uri) {
        // Without an image manager, the task is marked with HTTP 500 and nothing is loaded.
        if (imageManager == null) {
            Logger.e("GooglePlayGames", "downloadContentFile: FAILED");
            task.status = HttpURLConnection.HTTP_INTERNAL_ERROR;
            return;
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                Logger.v("GooglePlayGames", "downloadContentFile " + uri);
                try {
                    // The loaded image is delivered to the activity, which is cast to
                    // ImageManager.OnImageLoadedListener. If the activity does not implement it,
                    // the cast throws and the catch below only prints the trace.
                    imageManager.loadImage((ImageManager.OnImageLoadedListener)context, uri);
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };
        getSupportActivity().runOnUiThread(run);
    }
}

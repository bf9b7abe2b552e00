/*
 * Google Play variant of the activity. It sets up the invite adapter and the Play Games API before
 * the base onCreate starts the game, then hands incoming intents and activity results to both
 * APIs. It also turns player images loaded for pending downloads into cached PNG files with an
 * HTTP-like status.
 */
package com.dorrovo.v3x.google;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import com.dorrovo.v3x.AppActivity;
import com.dorrovo.v3x.InviteAPI;
import com.dorrovo.v3x.Logger;
import com.dorrovo.v3x.URLRequest;
import com.dorrovo.v3x.game.google.GooglePlayGamesAPI;
import com.google.android.gms.common.images.ImageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * The Google Play flavour of the activity.
 */
public abstract class GooglePlayAppActivity extends AppActivity implements ImageManager.OnImageLoadedListener {

	GoogleInviteAPI inviteAPI;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so both APIs exist when startGame runs.
		InviteAPI.addAdapter(this, inviteAPI = new GoogleInviteAPI());
		gameAPI = new GooglePlayGamesAPI(this);
		getApplication().registerActivityLifecycleCallbacks(gameAPI);
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, so an invitation in the launch intent reaches the engine only
		// after the game has started.
		inviteAPI.onIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		inviteAPI.onIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		inviteAPI.onActivityResult(requestCode, resultCode, data);
		// Runs after the base class has offered the result to billing and social, so every result
		// reaches all four receivers.
		gameAPI.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A player image the game API loaded for a download: written to a file, status 400 when none came.
	 */
	@Override
	public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
		// Images that belong to no pending download are dropped.
		URLRequest.DownloadTask task = URLRequest.ReverseLookUp(uri);
		if (task == null)
			return;
		// Stays 400 when the drawable is not a bitmap or when writing the file fails.
		int status = HttpURLConnection.HTTP_BAD_REQUEST;
		if (drawable instanceof BitmapDrawable) {
			try {
				// The file name comes from the URI path with '/' replaced by '_': path "/a/b"
				// gives "_a_b.png" in the cache directory.
				task.file = new File(getCacheDir(), uri.getPath().replace('/', '_') + ".png");
				FileOutputStream out = new FileOutputStream(task.file);
				((BitmapDrawable) drawable).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				status = HttpURLConnection.HTTP_OK;
			} catch (IOException e) {
				Logger.logException(e);
			}
		}
		// Set only after the file is written and closed, so a task showing 200 already has a
		// complete file.
		task.status = status;
	}

	@Override
	public int getStoreType() {
		return 1;
	}
}

/*
 * Full-screen activity that plays one video from a file path. playFile starts it for a result with
 * the path in the extras. onCreate builds a GraphicsMovieView with a MediaController inside a
 * centred RelativeLayout and hides the system bars as far as the API level allows. Playback is
 * suspended in onPause and resumed in onResume, and any key other than volume up or down closes
 * the activity.
 */
package com.dorrovo.v3x;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;

public class GraphicsMovieActivity
  extends Activity
{
  /**
   * The caller matches this value in onActivityResult to recognise playback returning. It fits in
   * the 16 bits that a FragmentActivity accepts.
   */
  public static int REQUEST_CODE = 61917;
  /**
   * Set by onPause and cleared by onResume, so the onResume that follows onCreate does not call
   * resumePlayback.
   */
  boolean wasPaused;

  private MediaController mediaController;

  private GraphicsMovieView movieView;
  private RelativeLayout rootLayout;

  Activity getActivity() {
    return this;
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);


    //Get the path of the video
    Intent intent = getIntent();
    // Expects the extras written by playFile. Without any extras, getExtras returns null.
    Bundle extras = intent.getExtras();
    String path = extras.getString("path");

    // The view is built in code with no attribute set.
    movieView = new GraphicsMovieView(getActivity(), null);

    mediaController = new MediaController(getActivity());
    movieView.setMediaController(mediaController);
    movieView.setMediaPath(path);

     // API 16 and later hides the navigation and status bars, 14 to 15 only the navigation bar,
     // and 11 to 13 dims the bars with low profile; older versions change nothing.
     if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
     {
        movieView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
     }
     else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
     {
        movieView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
     }
     else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
     {
        movieView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
     }

    rootLayout = new RelativeLayout(this);

    ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    // No layout is set with setContentView; this layout is added directly as content filling the
    // window.
    addContentView(rootLayout, params);

    rootLayout.addView(movieView);
    rootLayout.setGravity(Gravity.CENTER);
    rootLayout.bringToFront();
  }

  public static void playFile(Activity activity, String path) {
    Intent intent = new Intent();
    intent.setClass(activity, GraphicsMovieActivity.class);

    Bundle extras = new Bundle();
    extras.putString("path", path);
    intent.putExtras(extras);

    // The caller's onActivityResult receives REQUEST_CODE when the activity closes.
    activity.startActivityForResult(intent, REQUEST_CODE);
  }

  @Override
  protected void onPause() {
    wasPaused = true;
    super.onPause();

    if (movieView != null)
      movieView.suspendPlayback();
  }


  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    // Volume keys get only the default handling; every other key finishes the activity and still
    // passes the event to the superclass.
    switch (event.getKeyCode()) {
    case KeyEvent.KEYCODE_VOLUME_UP:
      return super.onKeyDown(keyCode, event);
    case KeyEvent.KEYCODE_VOLUME_DOWN:
      return super.onKeyDown(keyCode, event);

    default:
        finish();
      return super.onKeyDown(keyCode, event);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (movieView != null && wasPaused)
      movieView.resumePlayback();

    wasPaused = false;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }
}

/*
 * A SurfaceView that plays one media URI through a MediaPlayer and also acts as the
 * MediaPlayerControl for an optional MediaController. setMediaPath and setMediaUri only store the
 * URI and arm startWhenPrepared. The player is built in openVideo when the surface is created and
 * released when the surface is destroyed. openVideo asks a music service to pause, creates a fresh
 * player, wires the internal listeners and prepares asynchronously. The prepared flag blocks the
 * control calls until the prepared callback sets it, and that callback starts playback if it is
 * armed. Completion and a touch after preparation finish the hosting Activity, so the context must
 * be an Activity.
 */
package com.dorrovo.v3x;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import java.io.IOException;

public class GraphicsMovieView extends SurfaceView implements SurfaceHolder.Callback, MediaController.MediaPlayerControl {
	
    /**
     * Null until a surface and a URI exist. Each openVideo replaces it, and surfaceDestroyed
     * releases it and sets it back to null.
     */
    private MediaPlayer mediaPlayer = null;
    private MediaController mediaController;
    private Uri mediaUri;
    /**
     * Last percentage reported by the buffering callback; openVideo resets it to 0 for each new
     * player.
     */
    private int bufferPercentage;
    /**
     * Set by setMediaUri and by start() called before preparation; cleared by pause() and by a
     * start() that really starts the player.
     */
    private boolean startWhenPrepared;
    /**
     * Stays false from openVideo until the prepared callback. onTouchEvent also clears it after
     * finishing the activity, so a second touch does nothing.
     */
    private boolean prepared;
    private Context context;
    
    /**
     * The outside listeners below are optional and are called from the internal listeners, after
     * this view's own handling.
     */
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;
    
    /**
     * Forwards each size report to adjustVideoSize, which ignores the zero sizes reported for
     * audio-only media.
     */
    MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            Log.v("GraphicsMediaView", "onVideoSizeChanged ");
            adjustVideoSize(mp, width, height);
}
    };

    /**
     * Sets prepared before notifying the outside listener, so control calls made from inside that
     * listener already reach the player. It then enables the controller and starts playback if
     * start was requested earlier.
     */
    MediaPlayer.OnPreparedListener onPreparedListenerInternal = new MediaPlayer.OnPreparedListener() {
    
    	public void onPrepared(MediaPlayer mp) {
    		prepared = true;
    		if(preparedListener != null)
    			preparedListener.onPrepared(mediaPlayer);
    		
    		if(mediaController != null)
    			mediaController.setEnabled(true);
    		
    		if(startWhenPrepared)
    			mediaPlayer.start();
    	}
    };
        
    /**
     * After hiding the controller and notifying the outside listener, it always finishes the
     * hosting Activity, whether or not a listener is set.
     */
    private MediaPlayer.OnCompletionListener onCompletionListenerInternal = new MediaPlayer.OnCompletionListener() {

    	public void onCompletion(MediaPlayer mp) {
            Log.v("GraphicsMediaView", "Media completed");
            if(mediaController != null)
            	mediaController.hide();
            if(completionListener != null)
                completionListener.onCompletion(mediaPlayer);
            ((Activity) context).finish();
    	}
    };
    
    /**
     * The outside error listener gets the first chance. A dialog is shown only when there is no
     * listener or the listener returns false.
     */
    private MediaPlayer.OnErrorListener onErrorListenerInternal = new MediaPlayer.OnErrorListener() {

        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.d("GraphicsMediaView", "Error: " + what + "," + extra);
            if(mediaController != null)
            	mediaController.hide();
            
            if(errorListener == null || !errorListener.onError(mediaPlayer, what, extra)) {
            	// The window token is null while the view is detached, and then no dialog is
            	// built.
            	if(getWindowToken() != null) {
                    new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                        .setTitle("Error")
                        .setMessage("This track could not be played")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        	public void onClick(DialogInterface dialog, int whichButton) {
                                // The OK button reports the failure as a completion to the outside
                                // listener only. Unlike real completion, it does not finish the
                                // activity.
                                if(completionListener != null) {
                                	completionListener.onCompletion(mediaPlayer);
                                }             		
                        	}
                        })
                        .setCancelable(false)
                        .show();
                }
            }
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener, which would finish the activity.
            return true;
        }
    };

    private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

    	public void onBufferingUpdate(MediaPlayer mp, int percent) {
    		bufferPercentage = percent;
    	}
    };

    /**
     * When true, the first touch after preparation ends the hosting activity, provided a player
     * and a controller are present.
     */
    boolean finishOnTouch = true;

    public GraphicsMovieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        
        // The media is opened once the surface has been created
        getHolder().addCallback(this);
        setFocusable(true);
    }

    /**
     * Delegates to the three-argument constructor with defStyle 0, then sets the context, callback
     * and focus again.
     */
    public GraphicsMovieView(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
        this.context = context;
        
        // The media is opened once the surface has been created
        getHolder().addCallback(this);
        setFocusable(true);
    }
    
    /**
     * Only parses the string. A value with no "/" in its path, such as "intro.mp4", is later
     * opened as a bundled asset.
     */
    public void setMediaPath(String mediaPath) {
    	this.setMediaUri(Uri.parse(mediaPath));
    }

    /**
     * Only stores the URI and arms auto-start. Nothing opens until the next surfaceCreated, so a
     * URI set while the surface already exists waits for the surface to be recreated.
     */
    public void setMediaUri(Uri mediaUri) {
    	this.mediaUri = mediaUri;
    	startWhenPrepared = true;
    }

    /**
     * Does nothing without a URI. It must run while the surface exists, because setDisplay below
     * binds the player to this view's holder.
     */
    private void openVideo() {
    	if (mediaUri == null)
    		return;
    	
    	// Pause any music service - - - - - - - - - - - - - -
    	Intent intent = new Intent("com.android.music.musicservicecommand");
    	intent.putExtra("command", "pause");
    	// A broadcast with the "pause" command, aimed at any music service listening for this
    	// action.
    	context.sendBroadcast(intent);

    	// The previous player is reset and released before a new one is made, so at most one
    	// player holds the surface.
    	if (mediaPlayer != null) {
    		mediaPlayer.reset();
    		mediaPlayer.release();
    		mediaPlayer = null;
    	}
    	try {
    		mediaPlayer = new MediaPlayer();
    		mediaPlayer.setOnPreparedListener(onPreparedListenerInternal);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
    		// Cleared before prepareAsync, so control calls ignore this player until its prepared
    		// callback fires.
    		prepared = false;
    		mediaPlayer.setOnCompletionListener(onCompletionListenerInternal);
    		mediaPlayer.setOnErrorListener(onErrorListenerInternal);
    		mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
    		bufferPercentage = 0;
    		String path = mediaUri.getEncodedPath();
    		// A bare file name refers to a bundled asset
    		if(!path.contains("/")) {
    			AssetFileDescriptor afd = context.getAssets().openFd(path);
        	    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        	    // MediaPlayer keeps its own use of the descriptor range, so the asset descriptor
        	    // can be closed once setDataSource returns.
        	    afd.close();
    		} else {
    			mediaPlayer.setDataSource(context, mediaUri);
    		}
            mediaPlayer.setDisplay(getHolder());
    		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    		mediaPlayer.setScreenOnWhilePlaying(true);
    		// Returns at once; onPreparedListenerInternal fires later on success, or
    		// onErrorListenerInternal fires on failure.
    		mediaPlayer.prepareAsync();
    		// Links the controller to this player; the controller stays disabled because prepared
    		// is still false.
    		attachController();
    		
    	} catch (IOException ex) {
            // On failure the new player stays unprepared, so every control call is ignored, and
            // the error is reported as a playback error.
            Log.w("GraphicsMediaView", "Unable to open content: " + mediaUri, ex);
            onErrorListenerInternal.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (IllegalArgumentException ex) {
            Log.w("GraphicsMediaView", "Unable to open content: " + mediaUri, ex);
            onErrorListenerInternal.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }
    
    /**
     * The old controller is hidden before it is replaced. attachController does the linking only
     * if a player already exists; otherwise openVideo links it later.
     */
    public void setMediaController(MediaController controller) {
        if (mediaController != null) {
        	mediaController.hide();
        }
        mediaController = controller;
        attachController();
    }
    
    private void attachController() {
        if (mediaPlayer != null && mediaController != null) {
        	mediaController.setMediaPlayer(this);
            // The controller is anchored to the parent view when there is one, so it is laid out
            // over the whole container, and to this view otherwise.
            View anchorView = this.getParent() instanceof View ? (View)this.getParent() : this;
            mediaController.setAnchorView(anchorView);
            mediaController.setEnabled(prepared);
        }
    }
    
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		preparedListener = listener;
	}
	
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		completionListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returns false in every case, so the touch is never consumed here, even when it finishes
		// the activity.
		if(finishOnTouch && prepared && mediaPlayer != null && mediaController != null) {
            ((Activity)context).finish();
			prepared = false;
		}
		return false;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		// Only toggles the controller, unlike a touch, which may end the activity.
		if(prepared && mediaPlayer != null && mediaController != null)
			toggleControllerVisibility();
		return false;
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	// Back, volume, menu and call keys skip all handling here and go straight to the default
    	// handling, as does every key before preparation.
    	if(prepared
    		&& keyCode != KeyEvent.KEYCODE_BACK
    		&& keyCode != KeyEvent.KEYCODE_VOLUME_UP
    		&& keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
    		&& keyCode != KeyEvent.KEYCODE_MENU
    		&& keyCode != KeyEvent.KEYCODE_CALL
    		&& keyCode != KeyEvent.KEYCODE_ENDCALL
    		&& mediaPlayer != null
    		&& mediaController != null) {
    		
    		// The headset button toggles playback and consumes the event. Any other key toggles
    		// the controller but still falls through to super.
    		if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
    			if (mediaPlayer.isPlaying()) {
    				pause();
    				mediaController.show();
    			} else {
    				start();
    				mediaController.hide();
    			}
    			return true;
    		} else {
    			toggleControllerVisibility();
    		}
    	}
        return super.onKeyDown(keyCode, event);
   }
    
    private void toggleControllerVisibility() {
    	if(mediaController.isShowing())
    		mediaController.hide();
        else
        	mediaController.show();
    }

	//--------------------------------------------------------------------------
	// MediaController
	//--------------------------------------------------------------------------
    
	@Override
	public void start() {
    	// Before preparation this only arms startWhenPrepared, so the prepared callback starts
    	// playback later.
    	if (mediaPlayer != null && prepared) {
    		mediaPlayer.start();
    		startWhenPrepared = false;
    	}else{
    		startWhenPrepared = true;
    	}
	}

	@Override
	public void pause() {
    	if (mediaPlayer != null && prepared) {
    		if (mediaPlayer.isPlaying()) {
    			mediaPlayer.pause();
    		}
    	}
    	// Cleared even when not prepared, so a pause before preparation cancels a pending
    	// auto-start.
    	startWhenPrepared = false;
	}

	@Override
	public int getDuration() {
		// Returns -1 until prepared, and getCurrentPosition returns 0, so the controller shows no
		// progress yet.
		return (mediaPlayer != null && prepared) ? mediaPlayer.getDuration() : -1;
	}

	@Override
	public int getCurrentPosition() {
		return (mediaPlayer != null && prepared) ? mediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public void seekTo(int milliseconds) {
    	if (mediaPlayer != null && prepared)
    		mediaPlayer.seekTo(milliseconds);
	}

	@Override
	public boolean isPlaying() {
		return mediaPlayer != null && prepared ? mediaPlayer.isPlaying() : false;
	}

	@Override
	public int getBufferPercentage() {
		// Not gated on prepared; it returns the last reported value, or 0 right after openVideo.
		return (mediaPlayer != null) ? bufferPercentage : 0;
	}

	/**
	 * Pause and both seek directions are always reported as allowed, whatever the media type.
	 */
	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		// Always returns 0 instead of the player's session id.
		return 0;
	}

    /**
     * Unlike pause(), this skips the prepared check and leaves startWhenPrepared alone.
     */
    public void suspendPlayback() {
        if (mediaPlayer != null)
        	mediaPlayer.pause();
       
    	if(mediaController != null)
    		mediaController.hide();
    }

    /**
     * Starts the current player without checking prepared, then shows the controller.
     */
    public void resumePlayback() {
        if (mediaPlayer != null)
        	mediaPlayer.start();
       
        if(mediaController != null)
    		mediaController.show();
    }
    
	//--------------------------------------------------------------------------
	// SurfaceHolder.Callback
	//--------------------------------------------------------------------------

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.v("GraphicsMediaView", "surfaceCreated");
        // Each new surface opens the media again from the start, because surfaceDestroyed released
        // the previous player.
        openVideo();
        
        requestLayout();
        invalidate();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The player is released with its surface; the next surface creation opens a new one.
		Log.v("GraphicsMediaView", "surfaceDestroyed");
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Size changes are handled in adjustVideoSize from the video's own size, not here.
		Log.v("GraphicsMediaView", "surfaceChanged");
		
	}
    /**
     * On a 1080x1920 display, a 1280x720 video gets 1080 wide and 1080*720/1280 = 607 high after
     * integer division. A 720x1280 video gets 1920*720/1280 = 1080 wide and 1920 high. Square
     * video takes the else branch and is sized to the display height.
     */
    private void adjustVideoSize(MediaPlayer mp, int videoWidth, int videoHeight) {
        // A zero size is reported when there is no video track
        if (mp != null && videoWidth > 0 && videoHeight > 0) {
            int screenWidth, screenHeight;
            // Uses the full display size, not the parent's bounds, so the view can be laid out
            // larger than its container.
            screenWidth = ((Activity)this.context).getWindowManager().getDefaultDisplay().getWidth();
            screenHeight = ((Activity)this.context).getWindowManager().getDefaultDisplay().getHeight();
            ViewGroup.LayoutParams parameters = this.getLayoutParams();

            if (videoWidth > videoHeight) {
                parameters.width = screenWidth;
                parameters.height = screenWidth * videoHeight / videoWidth;
            } else {
                parameters.width = screenHeight * videoWidth / videoHeight;
                parameters.height = screenHeight;
            }

            this.setLayoutParams(parameters);
        }
    }
}

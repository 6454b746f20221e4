/*
 * Plays one tour zone, either as a timed slideshow with audio or video tracks or as a web page in
 * an embedded WebView. onCreate resolves the zone from intent extras and checks purchase state. It
 * then either loads the page or runs DownloadFileTask, whose completion calls startPlayback. The
 * audio list plays as one timeline: mPlayPos indexes the current track, position() adds the
 * lengths of earlier tracks, and refreshNow uses that total to pick the image and subtitle to show
 * and to drive the seek bar. The inner MultiPlayer wraps a MediaPlayer and reports track
 * completion to mMediaplayerHandler, which advances tracks, redraws the screen about once a second
 * and closes it after the last track.
 */
package com.dalvera.poikilia;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvera.poikilia.billing.PurchaseDatabase;
import com.dalvera.poikilia.media.GetterHandler;
import com.dalvera.poikilia.model.FileItem;
import com.dalvera.poikilia.model.Layer;
import com.dalvera.poikilia.model.Subtitle;
import com.dalvera.poikilia.model.Zone;
import com.dalvera.poikilia.util.GeoTools;
import com.dalvera.poikilia.widget.PoiSeekBar;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

/**
 * Screen for a single zone. Web zones use mWebView and the custom-view fields; media zones use
 * mPlayer, the seek bar and the two control frames that fade in and out.
 */
public class ZonePlayActivity extends NoSearchActivity {

	/**
	 * Set true in onStart and false in onStop, so it tells whether an instance of this screen is
	 * currently started; being static, it is shared by all instances.
	 */
	static boolean active = false;
	private Zone mZone;
	private MultiPlayer mPlayer;
	/**
	 * Playing state as this screen sees it, returned by isPlaying(). play sets it, pause and
	 * stop(true) clear it, and stop(false) keeps it so that a track change still counts as
	 * playing.
	 */
	private boolean mIsSupposedToBePlaying = false;
	private File mTempDir = FileManager.mExternalStorageTempDir;
	/**
	 * Index into mZone.mAudios of the current track. It stays -1 until DownloadFileTask finishes
	 * or play() starts over, and openCurrent does nothing while it is out of range.
	 */
	private int mPlayPos = -1;
	/**
	 * Last image index shown by refreshNow, or -1 for none. It is compared with each new index so
	 * the bitmap is only reloaded when the index changes.
	 */
	private int mPicturePos = -1;
	private int mSubTitlePos = -1;
	/**
	 * Sum of the mDuration of every audio item, set in startPlayback. It is the length of the
	 * whole zone timeline, not of the current track as returned by duration().
	 */
	private long mDuration;

	private static final String TAG = ZonePlayActivity.class
			.getSimpleName();

	/**
	 * Message codes handled by mMediaplayerHandler.
	 */
	private static final int TRACK_ENDED = 1;
	private static final int RELEASE_WAKELOCK = 2;
	public static final int PLAYSTATE_CHANGED = 3;
	public static final int META_CHANGED = 4;
	private static final int REFRESH = 5;
	private static final int PLAYER_FINISH = 6;
	private static final int START_PLAYER = 7;
	private PowerManager.WakeLock mWakeLock;
	ImageView mImageView;
	private TextView mTitleView;
	private TextView mSubTitleView;
	private TextView mInfoView;
	private ImageButton mPrevButton;
	private ImageButton mPauseButton;
	private ImageButton mNextButton;
	private PoiSeekBar mProgress;
	private TextView mCurrentTime;
	private TextView mTotalTime;
	StringBuilder mFormatBuilder;
	Formatter mFormatter;

	private ViewGroup mVideoContainer;
	private SurfaceView mSurfaceView;
	private View mHeaderFrame;
	private View mPlayerFrame;
	private Layer mLayer;
	private String mTourId;
	/**
	 * Fade animations shared by both control frames; each show or hide call sets their length to
	 * 500 ms.
	 */
	private final Animation mHideViewAnimation = new AlphaAnimation(1, 0);
	private final Animation mShowViewAnimation = new AlphaAnimation(0, 1);
	private DownloadFileTask mTask;

	/**
	 * Whether playback was running when the screen last stopped; onStart resumes only when it is
	 * true. onCreate sets it true after taking the wake lock.
	 */
	boolean awake = false;

    /**
     * Set only by the first call to shouldOverrideUrlLoading that is not a media link, so every
     * later link is compared with the host of that first page.
     */
    String currentUrl;           // Current URL in the WebView
	private WebView mWebView;
	private FrameLayout mContentView;
	private FrameLayout mCustomViewContainer;
	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;

    /**
     * Keeps at most one REFRESH message pending: the new message is obtained, earlier ones are
     * removed, then the new one is posted after delay milliseconds.
     */
    private void queueNextRefresh(long delay) {
        Message msg = mMediaplayerHandler.obtainMessage(REFRESH);
        mMediaplayerHandler.removeMessages(REFRESH);
        mMediaplayerHandler.sendMessageDelayed(msg, delay);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");

		// Without a tour id or a matching zone, mZone stays null and the screen finishes at once
		// below.
		Intent i = getIntent();
		if (i != null) {
			mTourId = i.getStringExtra("com.dalvera.poikilia.TOUR_ID");
			if (mTourId != null) {
				mLayer = LayersTree.getLayer(mTourId);
				String zoneId = i.getStringExtra("com.dalvera.poikilia.ZONE_ID");
				mZone = LayersTree.getZone(mTourId, zoneId);
			}
		}

		if (mZone == null) {
			finish();
		} else {
            // Apply the screen orientation requested by the web zone
            if (mZone.webUrlUsed && mZone.webUrlOrientation != null) {
                // portrait and landscape lock the orientation; any other value lets the sensor
                // decide.
                if (mZone.webUrlOrientation.equals("portrait"))
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else if (mZone.webUrlOrientation.equals("landscape"))
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
			// Lets the screen show over the lock screen, turn the display on and keep it on while
			// the zone plays.
			Window win = getWindow();
            win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // Android requires window features to be requested before setContentView, so this call
            // must stay above it.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.zone_play);

            mContentView = (FrameLayout) findViewById(R.id.main_content);
            mCustomViewContainer = (FrameLayout) findViewById(R.id.fullscreen_custom_content);
			mImageView = (ImageView) findViewById(R.id.image_view);
			mTitleView = (TextView) findViewById(R.id.title);
			mInfoView = (TextView) findViewById(R.id.info_text);
            mSubTitleView = (TextView) findViewById(R.id.subtitle_text);
			mCurrentTime = (TextView) findViewById(R.id.currenttime);
			mTotalTime = (TextView) findViewById(R.id.totaltime);
			// A max of 1000 means progress is kept in thousandths of the whole timeline;
			// refreshNow computes 1000 * pos / mDuration to match.
			mProgress = (PoiSeekBar) findViewById(android.R.id.progress);
			mProgress.setMax(1000);
			mHeaderFrame = findViewById(R.id.track_time_frame);
			mPlayerFrame = findViewById(R.id.player_controls);
			mPrevButton = (ImageButton) findViewById(R.id.prev);
			mPrevButton.setOnClickListener(mPrevListener);
			mPauseButton = (ImageButton) findViewById(R.id.pause);
			// Focus starts on the pause button, so key navigation begins at the main control.
			mPauseButton.requestFocus();
			mPauseButton.setOnClickListener(mPauseListener);
			mNextButton = (ImageButton) findViewById(R.id.next);
			mNextButton.setOnClickListener(mNextListener);
			mVideoContainer = (ViewGroup) findViewById(R.id.frame_video);
			mSurfaceView = (SurfaceView) findViewById(R.id.surfaceview);
			mFormatBuilder = new StringBuilder();
			mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
			// A full wake lock keeps the screen and CPU on; onStop releases it and onStart takes
			// it again.
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
					this.getClass().getName());
			mWakeLock.acquire();
            awake = true;

			// Only media zones get a MultiPlayer. For web zones mPlayer stays null, and the
			// lifecycle methods check webUrlUsed before touching the player.
			if (mZone != null) {
				if (!mZone.webUrlUsed) {
					mPlayer = new MultiPlayer();
					mPlayer.setHandler(mMediaplayerHandler);
					mTitleView.setText(mZone.text);
				}

				// Removes the notification that announced this zone, if there is one.
				hideNotifyOnStartZone(mZone);

                // check payed or not for LayerTree
				if (mLayer.mPay && mZone.pay && !mLayer.mOwned) {
                    try {
                        PurchaseDatabase db = new PurchaseDatabase(this);
                        if (!db.isOwned(mLayer.mMarketId)) {
                            showLockedSelectDlg(mZone);
                            return;
                        } else
                        {
                            // A confirmed purchase is recorded on the tour, so later checks can
                            // pass through mLayer.mOwned without opening the database.
                            LayersTree.setOwnerForTour(mLayer.mMarketId);
                            db.close();
                        }
                    } catch (Exception e)
                    {
                        Log.e(TAG, "Purchase check failed: " + e.toString(), e);
                        showLockedSelectDlg(mZone);
                        return;
                    }
				}

				if (mZone.webUrlUsed) {
                    mWebView = (WebView) findViewById(R.id.web_view);
                    // Passwords and form data entered in the zone page are not stored.
                    mWebView.getSettings().setSavePassword(false);
                    mWebView.getSettings().setSaveFormData(false);

                    // Enable pinch to zoom
                    mWebView.getSettings().setSupportZoom(true);
                    mWebView.getSettings().setBuiltInZoomControls(true);

                    WebSettings webSettings = mWebView.getSettings();
                    webSettings.setJavaScriptEnabled(true);

                    // Setting calls are wrapped in catches, so a call the platform rejects just
                    // leaves that setting at its default.
                    try {
                        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
                    } catch (Throwable ignore) {
                    }

                    try {
                        webSettings.setAllowFileAccess(true);
                        webSettings.setLoadsImagesAutomatically(true);
                        webSettings.setSupportMultipleWindows(true);
                        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                    } catch (Throwable ignore) {
                    }

                    // A remote URL wins over inline HTML. Only the URL path installs the custom
                    // clients, so link routing and full-screen video handling apply to it alone.
                    if (mZone.webUrl != null) {
                        mWebView.setWebChromeClient(new ZoneWebChromeClient());
                        mWebView.setWebViewClient(new ZoneWebViewClient());
                        String webUrl = mZone.webUrl;
                        // When the zone asks for it, the query from getWebParams is appended,
                        // giving a URL of the form page?lat=..&lng=..&stop=..&android=..&hit=0.
                        if (mZone.webUrlParams)
                        webUrl += "?" + getWebParams();
                        mWebView.loadUrl(webUrl);
                        Log.i(TAG, "Web: " + webUrl);
                    } else if (mZone.webHtml != null) {
                        mWebView.setInitialScale(1);
                        mWebView.loadDataWithBaseURL("file://", mZone.webHtml, "text/html", "UTF-8", null);
                        Log.i(TAG, "Web: file");
                    }
                    mWebView.setVisibility(View.VISIBLE);
				} else {
					// Media zones first cache their files in the background; playback starts from
					// onPostExecute.
					mTask = new DownloadFileTask();
					mTask.execute();
				}
			}
		}
	}

    /**
     * Offers to buy a locked zone. The purchase button opens the select-action screen with the
     * tour id, the zone id and ACTION set to BUY; the cancel button closes this screen. Both
     * buttons dismiss the dialog first.
     */
    protected void showLockedSelectDlg(final Zone zone) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(zone.text);
        builder.setIcon(R.drawable.tab_stops_grey);
        builder.setMessage(R.string.play_locked);
       
        builder.setNegativeButton(getString(R.string.purchase), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                Intent i = SelectActionActivity.getPlayTourIntent(ZonePlayActivity.this);
                i.putExtra("com.dalvera.poikilia.TOUR_ID", mLayer.mId);
                i.putExtra("com.dalvera.poikilia.ZONE_ID", zone.id);
                i.putExtra("ACTION", "BUY");
                startActivity(i);
            }
        });
        builder.setPositiveButton(getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                ZonePlayActivity.this.finish();
            }
        });
		AlertDialog alert = builder.create();
		alert.show();
    }

	/**
	 * Button listeners. Next is forced, so pressing it on the last track wraps to the first track
	 * instead of scheduling auto-close.
	 */
	private View.OnClickListener mPauseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doPauseResume();
		}
	};

	private View.OnClickListener mPrevListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			prev();
		}
	};

	private View.OnClickListener mNextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try
			{ next(true);}
			catch(Exception ex)
			{
				
			}
		}
	};

	/**
	 * Toggles on mIsSupposedToBePlaying, then redraws at once so the time and button match the new
	 * state without waiting for the next REFRESH.
	 */
	private void doPauseResume() {
		if (isPlaying()) {
			pause();
		} else {
			play();
		}
		refreshNow();
		setPauseButtonImage();
	}

	/**
	 * Any touch on the root view restarts the four-second auto-hide timer and goes to the gesture
	 * detector. Returning true consumes the event, so views below do not receive it.
	 */
	private void setupOnTouchListeners(View rootView) {
		mGestureDetector = new GestureDetector(this, new MyGestureListener());

		final View.OnTouchListener buttonListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				scheduleDismissOnScreenControls();
				return false;
			}
		};

		View.OnTouchListener rootListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				buttonListener.onTouch(v, event);
				mGestureDetector.onTouchEvent(event);
				return true;
			}
		};
		rootView.setOnTouchListener(rootListener);
	}

	/**
	 * Resets the player, recomputes the timeline length from the audio list, copies each track
	 * length into the seek bar, then opens the track at mPlayPos. The prepared callback starts
	 * playback and begins the refresh loop, so the loop only runs once the first track is ready.
	 * Exceptions are printed and leave the screen idle.
	 */
	private void startPlayback() {
		try {
			stop();

			setupOnScreenControls();

			mImageView.setVisibility(View.VISIBLE);
			mTitleView.setVisibility(View.VISIBLE);

			mDuration = 0;
			mProgress.mDurations.clear();
			// Example: tracks of 30000 and 40000 ms give an mDuration of 70000 and seek bar
			// durations of 30000 and 40000.
			for (FileItem fileItem : mZone.mAudios) {
				mDuration += fileItem.mDuration;
				mProgress.mDurations.add(fileItem.mDuration);
			}
			mProgress.mDuration = mDuration;

			openCurrent(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					if (mPlayer.isInitialized()) {
						play();
					}
					updateTrackInfo();
					long next = refreshNow();
					queueNextRefresh(next);
				}
			});
		} catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Prev is enabled for any valid index, and next is disabled on the last track. For example,
     * with three tracks and mPlayPos at 2, only prev and pause stay active.
     */
    private void setPauseButtonImage() {
		try {
			if (isPlaying()) {
				mPauseButton.setImageResource(android.R.drawable.ic_media_pause);
			} else {
				mPauseButton.setImageResource(android.R.drawable.ic_media_play);
			}
			mPrevButton.setEnabled(mPlayPos < 0 ? false : true);
			mNextButton.setEnabled(mPlayPos >= mZone.mAudios.size() - 1 ? false
					: true);
		} catch (Exception ex) {
		}
	}

	/**
	 * Enables or disables every control at once. The listener fields are assigned when the screen
	 * is built and are not reassigned in this class, so next and prev simply follow b.
	 */
	public void setEnabled(boolean b) {
		if (mPauseButton != null) {
			mPauseButton.setEnabled(b);
		}
		if (mNextButton != null) {
			mNextButton.setEnabled(b && mNextListener != null);
		}
		if (mPrevButton != null) {
			mPrevButton.setEnabled(b && mPrevListener != null);
		}
		if (mProgress != null) {
			mProgress.setEnabled(b);
		}
	}

	/**
	 * Pending dismiss and refresh messages are removed first, so no delayed callback touches the
	 * views of a destroyed screen. Then web zones close any full-screen view and media zones
	 * release the player.
	 */
	protected void onDestroy() {
		try {
			mHandler.removeCallbacks(mDismissOnScreenControlRunner);
			mMediaplayerHandler.removeMessages(META_CHANGED);
			mMediaplayerHandler.removeMessages(REFRESH);

			if (mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
			}

			if (mZone != null && mZone.webUrlUsed) {
                onCloseCustomView();
			} else if (mPlayer != null) {
                mPlayer.release();
			}

			super.onDestroy();
        } catch (Throwable ex) {
            Log.e("ZonePlay", "onDestroy: " + ex.toString(), ex);
            ex.printStackTrace();
		}
	}

	/**
	 * Web zones restart their WebView timers; media zones redraw the total time and the buttons,
	 * since state may have changed while the screen was paused.
	 */
	@Override
	public void onResume() {
		try {
			Log.i(TAG, "onResume");
			super.onResume();
			if (mZone != null && mZone.webUrlUsed) {
                resumeWebViewTimers();
			} else {
                updateTrackInfo();
                setPauseButtonImage();
            }
        } catch (Throwable ex) {
            Log.e("ZonePlay", "onResume: " + ex.toString(), ex);
            ex.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		try {
			Log.i(TAG, "onPause");
			super.onPause();

            // Runs for every zone type; it does nothing when there is no WebView.
            pauseWebViewTimers();
        } catch (Throwable ex) {
            Log.e("ZonePlay", "onPause: " + ex.toString(), ex);
            ex.printStackTrace();
		}
	}

    /**
     * Restarts the WebView, its cookie syncing and its timers. This runs only on Froyo and later,
     * and errors are only logged.
     */
    private void resumeWebViewTimers() {
        try {
            if (mWebView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                callHiddenWebViewMethod("onResume");
                CookieSyncManager.getInstance().startSync();
                mWebView.resumeTimers();
            }
        } catch (Exception e) {
            Log.e("zonePlay", "resumeWebViewTimers: " + e.toString(), e);
        }
    }

    /**
     * Mirror of resumeWebViewTimers: pauses the WebView, stops cookie syncing and halts its
     * timers.
     */
    private void pauseWebViewTimers() {
        try {
            if (mWebView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                callHiddenWebViewMethod("onPause");
                CookieSyncManager.getInstance().stopSync();
                mWebView.pauseTimers();
            }
        } catch (Exception e) {
            Log.e("zonePlay", "pauseWebViewTimers: " + e.toString(), e);
        }
    }

	/**
	 * Stopping always drops the wake lock. For media zones, awake records whether audio was
	 * playing before playback is paused, so onStart resumes only what was playing.
	 */
	@Override
	public void onStop() {
		try {
			active = false;
			if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
			if (mZone == null || !mZone.webUrlUsed) {
                if (isPlaying())
                awake = true;
                else
                awake = false;
                pause();
            }
            super.onStop();
		} catch (Throwable ex) {
            Log.e("ZonePlay", "onStop: " + ex.toString(), ex);
            ex.printStackTrace();
		}
	}

	/**
	 * Call a WebView method by name with reflection. Failures are logged.
	 */
	private void callHiddenWebViewMethod(String name) {
		if (mWebView != null) {
			try {
				// getMethod finds only public methods that take no parameters. When the name is
				// absent, the exception is logged and nothing else happens.
				Method method = WebView.class.getMethod(name);
				method.invoke(mWebView);
			} catch (Exception e) {
				Log.e("callHiddenWebViewMethod", "No such method: " + name, e);
			}
		}
	}

	/**
	 * Takes the wake lock back. A media zone resumes only when its player holds a track, is not
	 * already playing, and awake shows it was playing at onStop.
	 */
	@Override
	public void onStart() {
		try {
			active = true;
			if (mWakeLock != null && !mWakeLock.isHeld()) mWakeLock.acquire();
			if ((mZone == null || !mZone.webUrlUsed) && mPlayer.isInitialized()
					&& !isPlaying() && awake) {
				play();
			}
			super.onStart();
		} catch (Throwable ex) {
            Log.e("ZonePlay", "onStart: " + ex.toString(), ex);
            ex.printStackTrace();
		}
	}

	/**
	 * Attaches touch handling to the main content and starts the auto-hide countdown, so the
	 * controls fade four seconds after playback starts unless they are touched.
	 */
	private void setupOnScreenControls() {
		View rootView = findViewById(R.id.main_content);
		setupOnTouchListeners(rootView);

		scheduleDismissOnScreenControls();
	}

	/**
	 * Both frames run the same animation instance, and the header frame's visibility stands for
	 * both frames.
	 */
	private void showOnScreenControls() {
		boolean visible = mHeaderFrame.getVisibility() == View.VISIBLE;
		if (!visible) {
			Animation aa = mShowViewAnimation;
			aa.setDuration(500);
			mHeaderFrame.startAnimation(aa);
			mHeaderFrame.setVisibility(View.VISIBLE);
			mPlayerFrame.startAnimation(aa);
			mPlayerFrame.setVisibility(View.VISIBLE);
		}
	}

	private void hideOnScreenControls() {
		boolean visible = mHeaderFrame.getVisibility() == View.VISIBLE;
		if (visible) {
			Animation aa = mHideViewAnimation;
			aa.setDuration(500);
			mHeaderFrame.startAnimation(aa);
			mHeaderFrame.setVisibility(View.INVISIBLE);
			mPlayerFrame.startAnimation(aa);
			mPlayerFrame.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Touches that reach the activity itself also go to the gesture detector, once
	 * setupOnTouchListeners has created it.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector != null && mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Removing the pending runnable before posting restarts the countdown, so the controls hide
	 * four seconds after the last touch.
	 */
	private void scheduleDismissOnScreenControls() {
		mHandler.removeCallbacks(mDismissOnScreenControlRunner);
		mHandler.postDelayed(mDismissOnScreenControlRunner, 4000);
	}

	private final Runnable mDismissOnScreenControlRunner = new Runnable() {
		@Override
		public void run() {
			hideOnScreenControls();
		}
	};

	GestureDetector mGestureDetector;

	/**
	 * Scroll and single tap up are consumed, so only a confirmed single tap (one not followed by a
	 * second tap) toggles the controls.
	 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}

		/**
		 * Showing the controls also starts the hide countdown; hiding them leaves no timer
		 * running.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			boolean visible = mHeaderFrame.getVisibility() == View.VISIBLE;
			if (!visible) {
				showOnScreenControls();
				scheduleDismissOnScreenControls();
			} else {
				hideOnScreenControls();
			}
			return true;
		}

	}

	/**
	 * Used here only to post and cancel mDismissOnScreenControlRunner.
	 */
	final GetterHandler mHandler = new GetterHandler();

	/**
	 * Formats milliseconds as mm:ss, adding hours only when there are any, and reuses
	 * mFormatBuilder after clearing it. Example: 3725000 ms is 3725 s, giving hours 1, minutes 2
	 * and seconds 5, so the result is 1:02:05; 65000 ms gives 01:05.
	 */
	private String stringForTime(long timeMs) {
		long totalSeconds = timeMs / 1000;
		long seconds = totalSeconds % 60;
		long minutes = (totalSeconds / 60) % 60;
		long hours = totalSeconds / 3600;
		mFormatBuilder.setLength(0);
		return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes,
				seconds).toString() : mFormatter.format("%02d:%02d", minutes,
				seconds).toString();
	}

	/**
	 * Position on the whole zone timeline: the lengths of all tracks before mPlayPos plus the
	 * position inside the current track. Example: with tracks of 30000 and 40000 ms, mPlayPos at 2
	 * and 5000 ms into that track, the result is 75000. Returns -1 while no track is loaded.
	 */
	public long position() {
		long result = -1;
		if (mPlayer.isInitialized()) {
			long pos = 0;
			for (int i = 0; i < mPlayPos; i++) {
				FileItem fileItem = mZone.mAudios.get(i);
				pos += fileItem.mDuration;
			}
			result = pos + mPlayer.position();
		}
		return result;
	}

    /**
     * Index of the first subtitle whose window holds pos. The window is half-open, so a subtitle
     * at 1000 ms lasting 2000 ms covers 1000 to 2999. Returns -1 for a pos of -1 or when nothing
     * matches.
     */
    public int getSubTitlePos(long pos) {
        if (pos != -1) {
            for (int i = 0; i < mZone.mSubTitles.size(); i++) {
                Subtitle fileItem = mZone.mSubTitles.get(i);
                if (pos >= fileItem.mTime && pos < fileItem.mTime + fileItem.mDuration)
                    return i;
            }
            return -1;
        }
        return -1;
    }

	/**
	 * Like getSubTitlePos but for images, with the end included: an image at 1000 lasting 2000
	 * also matches 3000, so at a shared boundary the earlier image in the list wins.
	 */
	public int getPicturePos(long pos) {
		for (int i = 0; i < mZone.mImages.size(); i++) {
			FileItem fileItem = mZone.mImages.get(i);
			if (pos >= fileItem.mTime && pos <= fileItem.mTime + fileItem.mDuration)
				return i;
		}
		return -1;
	}

	/**
	 * Length of the current track only, or -1 when no track is loaded.
	 */
	public long duration() {
		if (mPlayer.isInitialized()) {
			return mPlayer.duration();
		}
		return -1;
	}

	/**
	 * Clamps the target within the current track: -50 becomes 0, and anything past the track's
	 * length becomes that length. Returns the target, or -1 when no track is loaded.
	 */
	public long seek(long whereto) {
		long result = -1;
		if (mPlayer.isInitialized()) {
			if (whereto < 0) {
				whereto = 0;
			}
			if (whereto > mPlayer.duration()) {
				whereto = mPlayer.duration();
			}
			result = mPlayer.seek(whereto);
		}
		return result;
	}

	/**
	 * Loads the track at mPlayPos and calls listener once it is prepared. A missing local file
	 * reference or a failed load shows a toast, then moves on with an unforced next, or stops when
	 * this is the last track. A bad file is therefore skipped rather than blocking the zone.
	 */
	public void openCurrent(final MediaPlayer.OnPreparedListener listener) {
		synchronized (this) {
			if (mPlayPos >= 0 && mPlayPos < mZone.mAudios.size()) {
				if (mZone.mAudios.get(mPlayPos).mLocalFile != null) {
					mPlayer.setDataSource(mZone.mAudios.get(mPlayPos), listener);
					if (!mPlayer.isInitialized()) {
						Toast.makeText(this, R.string.audio_download_fail,
								Toast.LENGTH_SHORT).show();
						if (mPlayPos + 1 < mZone.mAudios.size())
							next(false);
                        else
							stop();
					}
				} else {
					Toast.makeText(this, R.string.audio_download_fail,
							Toast.LENGTH_SHORT).show();
					if (mPlayPos + 1 < mZone.mAudios.size())
						next(false);
					else
						stop();
				}
			}
		}
	}

	/**
	 * With a loaded track, resumes it and announces the state change only once. A track in its
	 * final two seconds is skipped instead: with a length of 10000 and a position of 8500, which
	 * passes 8000, next(true) runs. Without a loaded track, playback restarts from the first
	 * track.
	 */
	public void play() {
		if (mPlayer.isInitialized()) {
			long duration = mPlayer.duration();
			if (duration > 2000 && mPlayer.position() >= duration - 2000) {
				// the next file starts itself once prepared
				next(true);
				return;
			}
			mPlayer.start();
			if (!mIsSupposedToBePlaying) {
				mIsSupposedToBePlaying = true;
				mMediaplayerHandler.sendEmptyMessage(PLAYSTATE_CHANGED);
			}
		} else {
			if (mZone.mAudios.size() > 0) {
				mPlayPos = 0;
			}
			startPlayback();
		}
	}

	/**
	 * A false remove_status_icon keeps mIsSupposedToBePlaying; prev and next pass false so the new
	 * track is still treated as playing.
	 */
	private void stop(boolean remove_status_icon) {
		if (mPlayer.isInitialized()) {
			mPlayer.stop();
		}
		if (remove_status_icon) {
			mIsSupposedToBePlaying = false;
		}
	}

	public void stop() {
		stop(true);
	}

	/**
	 * Steps back when paused, or when in the first two seconds of any track but the first,
	 * wrapping from the first track to the last. Otherwise the current track is reopened from its
	 * start. Example: playing track 2 at 5000 ms stays on track 2, while at 1500 ms it moves to
	 * track 1.
	 */
	public void prev() {
		synchronized (this) {
			if (!isPlaying() || (mPlayer.position() <= 2000 && mPlayPos != 0)) {
				if (mPlayPos > 0) {
					mPlayPos--;
				} else {
					mPlayPos = mZone.mAudios.size() - 1;
				}
			}
		}
		// Runs outside the lock. The prepared callback sends META_CHANGED, which redraws the track
		// info and cancels any pending auto-close.
		stop(false);
		openCurrent(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				play();
				mMediaplayerHandler.sendEmptyMessage(META_CHANGED);
			}
		});
	}

	/**
	 * On the last track without force, PLAYER_FINISH is scheduled, so the screen closes after
	 * Config.PLAYER_AUTO_CLOSE milliseconds. Otherwise the index advances, wrapping past the end
	 * to 0, and the new track opens; once prepared it plays and META_CHANGED is sent. An empty
	 * audio list does nothing.
	 */
	public void next(boolean force) {
		synchronized (this) {
			if (mZone.mAudios.size() > 0) {
				if (mPlayPos == mZone.mAudios.size() - 1 && !force) {
					mMediaplayerHandler.sendEmptyMessageDelayed(PLAYER_FINISH,
							Config.PLAYER_AUTO_CLOSE);
				} else {
					mPlayPos++;
					if (mPlayPos >= mZone.mAudios.size()) {
						mPlayPos = 0;
					}
					stop(false);
					openCurrent(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							if (mPlayer.isInitialized()) {
								play();
							}
							mMediaplayerHandler.sendEmptyMessage(META_CHANGED);
						}
					});
				}
			}
		}
	}

	/**
	 * Acts only while playing, so a second pause sends no extra PLAYSTATE_CHANGED.
	 */
	public void pause() {
		synchronized (this) {
			if (isPlaying()) {
				mPlayer.pause();
				mIsSupposedToBePlaying = false;
				mMediaplayerHandler.sendEmptyMessage(PLAYSTATE_CHANGED);
			}
		}
	}

	public boolean isPlaying() {
		return mIsSupposedToBePlaying;
	}

	/**
	 * Wraps one MediaPlayer that is rebuilt for every track. It remembers the current file for
	 * video sizing and the prepared listener of each call, and sends TRACK_ENDED to the handler
	 * given to setHandler. mIsInitialized stays true from a successful setDataSource until stop.
	 */
	private class MultiPlayer {
		private MediaPlayer mMediaPlayer = new MediaPlayer();
		private Handler mHandler;
		private boolean mIsInitialized = false;
		MediaPlayer.OnPreparedListener mPreparedListener;
		FileItem mCurrentFile;
		private double mVideoAspect;
		
		/**
		 * A partial wake lock lets the MediaPlayer keep the CPU running while it plays.
		 */
		public MultiPlayer() {
			mMediaPlayer.setWakeMode(ZonePlayActivity.this,
					PowerManager.PARTIAL_WAKE_LOCK);
		}

		/**
		 * Width over height of the current video; 1.5 is used until a video has been measured.
		 */
		private double getVideoAspect() {
			return mVideoAspect == 0 ? 1.5 : mVideoAspect;
		}

		/**
		 * Builds a new full-size SurfaceView in the video container and hands its surface to the
		 * MediaPlayer once the surface is created. The push-buffer type is set only on Gingerbread
		 * and earlier, where the platform needs it for video.
		 */
		private void initSurfaceView() {
			mVideoContainer.setVisibility(View.VISIBLE);
			mSurfaceView = new SurfaceView(ZonePlayActivity.this);
			mVideoContainer.addView(mSurfaceView);
			mSurfaceView.setBackgroundColor(Color.TRANSPARENT);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			mSurfaceView.setLayoutParams(lp);
			SurfaceHolder holder = mSurfaceView.getHolder();
			if (holder != null && Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
				holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}
			if (holder != null)
				holder.addCallback(new SurfaceHolder.Callback() {
					@Override
					public void surfaceCreated(SurfaceHolder holder) {
						if (holder != null)
							try {
								mMediaPlayer.setDisplay(holder);
							} catch (Exception ignore) {
								ignore.printStackTrace();
							}
					}

					@Override
					public void surfaceChanged(SurfaceHolder holder,
							int format, int width, int height) {
					}

					@Override
					public void surfaceDestroyed(SurfaceHolder holder) {
					}
				});
		}
		
		/**
		 * Sizes the surface to the display height and derives the width from the aspect ratio.
		 * Example: a 1920 x 1080 video on a display 720 pixels tall gets a surface 1280 wide and
		 * 720 tall.
		 */
		private void configSurfaceView() {
			if (mSurfaceView != null) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mSurfaceView.getLayoutParams();
				if (lp != null) {
					lp.height = getDisplayHeight(ZonePlayActivity.this);
					lp.width = (int)(lp.height * getVideoAspect());
					mSurfaceView.setLayoutParams(lp);
				}
			}
		}

		/**
		 * Throws away the previous MediaPlayer and any video surface, then builds a fresh player
		 * with the error, prepared and completion listeners. A surface is created only for VIDEO
		 * items.
		 */
		private void initMediaPlayer(FileItem fileItem) {
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			
			mVideoContainer.removeAllViews();
			mVideoContainer.setVisibility(View.GONE);
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnErrorListener(errorListener);
			mMediaPlayer.reset();
			// Measures video items, hides the spinner through runOnUiThread, and only then runs
			// the per-call listener from setDataSource.
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(final MediaPlayer mp) {
					if (mCurrentFile != null && 
							mCurrentFile.mType == FileItem.ContentType.VIDEO) {
						// Measured from the prepared player; for example, 1920 / 1080 gives about
						// 1.78.
						mVideoAspect = (double)mp.getVideoWidth() / (double)mp.getVideoHeight();
						configSurfaceView();
					}
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							findViewById(R.id.progress_bar).setVisibility(View.GONE);
						}
					});
					if (mPreparedListener != null)
						mPreparedListener.onPrepared(mp);
				}
			});
			mMediaPlayer.setOnCompletionListener(listener);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			if (fileItem.mType == FileItem.ContentType.VIDEO) {
				initSurfaceView();
			}
		}

		/**
		 * Plays the cached local file when it exists; otherwise it streams mRemoteFile and shows
		 * the spinner while preparing. Preparation is asynchronous, so mIsInitialized turns true
		 * as soon as the request is made, before the prepared listener fires. An IOException or
		 * IllegalArgumentException leaves it false, which openCurrent treats as a failed track.
		 */
		public void setDataSource(FileItem fileItem, MediaPlayer.OnPreparedListener listener) {
			try {
				Log.i("MultiPlayer", "setDataSource");
				
				mPreparedListener = listener;
				mCurrentFile = fileItem;
				
				initMediaPlayer(fileItem);

				String path = fileItem.mLocalFile.getAbsolutePath();
				if (!fileItem.mLocalFile.exists()) {
					path = fileItem.mRemoteFile;
					if (listener != null)
						findViewById(R.id.progress_bar).setVisibility(
								View.VISIBLE);
				}

				if (path.startsWith("content://")) {
					mMediaPlayer.setDataSource(ZonePlayActivity.this,
							Uri.parse(path));
                } else {
                    try {
                        mMediaPlayer.setDataSource(path);
                    } catch (IllegalStateException e) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        Log.i("MultiPlayer", "setDataSource - IllegalStateException, recreate MediaPlayer");
                        mIsInitialized = false;
                        mMediaPlayer.release();
                        mMediaPlayer = new MediaPlayer();
                        initMediaPlayer(fileItem);
                        mMediaPlayer.setDataSource(path);
                    }
                }
				mMediaPlayer.prepareAsync();
			} catch (IOException ex) {
				mIsInitialized = false;
				return;
			} catch (IllegalArgumentException ex) {
				mIsInitialized = false;
				return;
			}
			mIsInitialized = true;
		}
		
		public boolean isInitialized() {
			return mIsInitialized;
		}
		
		public void start() {
			mMediaPlayer.start();
		}
	
		/**
		 * reset puts the MediaPlayer back to idle, and clearing the flag makes isInitialized false
		 * until a new track is set.
		 */
		public void stop() {
			mMediaPlayer.reset();
			mIsInitialized = false;
		}
	
		/**
		 * You CANNOT use this player anymore after calling release()
		 */
		public void release() {
			// Stop, reset and release run in this order; any error from them is printed and
			// ignored.
			try
			{
				mMediaPlayer.stop();
				stop();
				mMediaPlayer.release();
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
	
		public void pause() {
			mMediaPlayer.pause();
		}
	
		public void setHandler(Handler handler) {
			mHandler = handler;
		}
	
		/**
		 * Completion is handed to the activity's handler as TRACK_ENDED, which calls next(false).
		 */
		MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mHandler.sendEmptyMessage(TRACK_ENDED);
			}
		};
	
		/**
		 * A dead media server gets a fresh player, and the method returns true to mark the error
		 * handled. Other errors are logged and return false, so MediaPlayer then calls the
		 * completion listener and the zone moves on to the next track.
		 */
		MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				switch (what) {
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					mIsInitialized = false;
					mMediaPlayer.release();
					mMediaPlayer = new MediaPlayer();
					mMediaPlayer.setWakeMode(ZonePlayActivity.this,
							PowerManager.PARTIAL_WAKE_LOCK);
					break;
				default:
					Log.e("MultiPlayer", "Error: " + what + "," + extra);
					return false;
				}
				return true;
			}
		};
	
		public long duration() {
			return mMediaPlayer.getDuration();
		}
	
		public long position() {
			return mMediaPlayer.getCurrentPosition();
		}
	
		public long seek(long whereto) {
			mMediaPlayer.seekTo((int) whereto);
			return whereto;
		}
	}

	/**
	 * Created with the activity on the main thread, so every message runs there and may touch
	 * views. REFRESH chains itself using the delay that refreshNow returns.
	 */
	private Handler mMediaplayerHandler = new Handler() {
		float mCurrentVolume = 1.0f;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TRACK_ENDED:
				ZonePlayActivity.this.next(false);
				break;
			case PLAYSTATE_CHANGED:
				ZonePlayActivity.this.refreshNow();
				ZonePlayActivity.this.setPauseButtonImage();
				break;
			case META_CHANGED:
				ZonePlayActivity.this.updateTrackInfo();
				ZonePlayActivity.this.setPauseButtonImage();
				ZonePlayActivity.this.refreshNow();
				// A 1 ms delay restarts the refresh chain almost at once and replaces any REFRESH
				// already queued.
				ZonePlayActivity.this.queueNextRefresh(1);
				// A new track keeps the screen open by cancelling an auto-close that next(false)
				// scheduled.
				mMediaplayerHandler.removeMessages(PLAYER_FINISH);
				break;
            case REFRESH:
                long next = refreshNow();
                queueNextRefresh(next);
                break;
			case PLAYER_FINISH:
				// Sent by next(false) after the last track ends, delayed by
				// Config.PLAYER_AUTO_CLOSE.
				ZonePlayActivity.this.finish();
				break;
			case START_PLAYER:
				// Starts playback through the same path that the download task uses.
				startPlayback();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Shows the whole timeline length; refreshNow later replaces it with the remaining time.
	 */
	private void updateTrackInfo() {
		mTotalTime.setText(stringForTime(mDuration));
	}

	/**
	 * Update all the various UI elements with updated info.
	 */
	private long refreshNow() {
		// Returns the delay in ms until the next refresh. Example: a pos of 12345 gives a
		// remaining of 655, so the next redraw lands near 13000. On a 60000 ms timeline, progress
		// is 1000 * 12345 / 60000 = 205, and the total reads -00:47 from 60000 - 12345 - 1 =
		// 47654.
		long next = 500;
		try {
			long pos = position();
			long remaining = 1000 - (pos % 1000);
			if ((pos >= 0) && (mDuration > 0)) {
				mCurrentTime.setText(stringForTime(pos));
				mTotalTime.setText("-" + stringForTime(mDuration - pos - 1));

				if (isPlaying()) {
					mCurrentTime.setVisibility(View.VISIBLE);
				} else {
					// blink the counter
					int vis = mCurrentTime.getVisibility();
					mCurrentTime.setVisibility(vis == View.INVISIBLE ? View.VISIBLE
							: View.INVISIBLE);
					// While paused, the counter toggles every 500 ms instead of on second
					// boundaries.
					remaining = 500;
				}

				mProgress.setProgress((int) (1000 * pos / mDuration));
			} else {
				mCurrentTime.setText("00:00");
				mTotalTime.setText("-00:00");
				mProgress.setProgress(0);
			}
			next = remaining;
			// Images change only when the index changes. If the cached bitmap is null, the index
			// still advances but the previous picture stays on screen.
			int pos_pic = getPicturePos(pos);
			if (pos_pic == -1) {
				if (mPicturePos != pos_pic) {
					mImageView.setImageBitmap(null);
					mInfoView.setText("");
					mPicturePos = pos_pic;
				}
			} else if (mPicturePos != pos_pic) {
				mPicturePos = pos_pic;
				FileItem fileItem = mZone.mImages.get(mPicturePos);
				Bitmap bmp = FileManager.getCachedBitmap(this,
						fileItem);
				if (bmp != null) {
					mImageView.setImageBitmap(bmp);
					mInfoView.setText(fileItem.mInfo);
				}
			}

            // The subtitle view hides when no subtitle matches. Text, size (12, 17 or 23 sp for
            // default, medium and large), padding and gravity are applied only when the index
            // changes. An unknown alignment value adds no gravity bit for that axis.
            int pos_subtitle = getSubTitlePos(pos);
            if (pos_subtitle == -1) {
                if (mSubTitleView.getVisibility() == View.VISIBLE)
                    mSubTitleView.setVisibility(View.INVISIBLE);
                if (mPicturePos != pos_subtitle) {
                    mSubTitleView.setText("");
                    mSubTitlePos = pos_subtitle;
                }
            } else {
                if (mSubTitleView.getVisibility() != View.VISIBLE)
                    mSubTitleView.setVisibility(View.VISIBLE);
                if (mSubTitlePos != pos_subtitle) {
                    mSubTitlePos = pos_subtitle;
                    Subtitle fileItem = mZone.mSubTitles.get(mSubTitlePos);
                    mSubTitleView.setText(fileItem.mInfo);
                    mSubTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    if (fileItem.mSize.equals("medium"))
                        mSubTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    else if (fileItem.mSize.equals("large"))
                        mSubTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
                    mSubTitleView.setPadding(40,10,40,30);
                    int gravity = 0;
                    if (fileItem.mHalign.equals("center"))
                        gravity |= Gravity.CENTER_HORIZONTAL;
                    else if (fileItem.mHalign.equals("left"))
                        gravity |= Gravity.LEFT;
                    else if (fileItem.mHalign.equals("right"))
                        gravity |= Gravity.RIGHT;
                    if (fileItem.mValign.equals("middle"))
                        gravity |= Gravity.CENTER_VERTICAL;
                    else if (fileItem.mValign.equals("top"))
                        gravity |= Gravity.TOP;
                    else if (fileItem.mValign.equals("bottom"))
                        gravity |= Gravity.BOTTOM;
                    mSubTitleView.setGravity(gravity);
                }
            }
		} catch (Exception ex) {
			// Any failure during the redraw still returns 500, so the refresh chain keeps running.
			next = 500;
		}
		return next;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// State is written only when a player exists, which means only for media zones.
		if (mPlayer != null) {
			outState.putBoolean("play", isPlaying());
			outState.putLong("position", mPlayer.position());
			outState.putInt("progress", mProgress.getProgress());
			outState.putInt("picture", mPicturePos);
			outState.putInt("playerpos", mPlayPos);
			outState.putString("id", mTourId);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Background task for pre-downloading of media files.
	 */
	protected class DownloadFileTask extends
			AsyncTask<Void, Integer, Boolean> {

		/**
		 * Hides the controls and info text and shows the spinner while files are cached.
		 */
		@Override
		protected void onPreExecute() {
			findViewById(R.id.player_controls).setVisibility(View.INVISIBLE);
			findViewById(R.id.track_time_frame).setVisibility(View.INVISIBLE);
			findViewById(R.id.info_text).setVisibility(View.INVISIBLE);
			findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Every image must cache: any throw ends the task with false. Audio items get up to
			// four attempts each, and their failures are logged without failing the task.
			// Cancellation is checked before every item and every attempt.
			try {
                // The offline-mode preference is passed to FileManager.cacheFile for every file.
                Boolean shouldOffline = PreferenceManager.getDefaultSharedPreferences(ZonePlayActivity.this).getBoolean("offline_mode_preference", false);
				for (FileItem fi : mZone.mImages) {
					if (isCancelled())
						return false;
					try {
						FileManager.cacheFile(ZonePlayActivity.this,
								fi, null, shouldOffline);
					} catch (Throwable ex) {
						Log.e("DownloadFileTask", ex.toString());
						return false;
					}
				}
				// Sort by start time; at equal times video comes before audio
				Collections.sort(mZone.mAudios, new Comparator<FileItem>() {
					@Override
					public int compare(FileItem o1, FileItem o2) {
						// Example: audio at 0, video at 0 and audio at 5000 sort as video 0, audio
						// 0, audio 5000. Sorting happens before playback starts, so track 0 is the
						// earliest item.
						if (o1.mTime > o2.mTime)
							return 1;
						else if (o1.mTime < o2.mTime)
							return -1;
						else if (o1.mType == FileItem.ContentType.AUDIO
								&& o2.mType == FileItem.ContentType.VIDEO)
							return 1;
						else if (o1.mType == FileItem.ContentType.VIDEO
								&& o2.mType == FileItem.ContentType.AUDIO)
							return -1;
						else
							return 0;
					}
				});
				try {
					for (FileItem fi : mZone.mAudios) {
						if (isCancelled())
							return false;
						// A true result from cacheFile ends the retries. An IOException is logged
						// and the next attempt follows, so each file gets at most four attempts.
						for (int i = 0; i < 4; i++) {
							if (isCancelled())
								return false;

							try {
								if (FileManager.cacheFile(ZonePlayActivity.this,
										fi, null, shouldOffline))
									break;
							} catch (IOException ex) {
								Log.e("DownloadFileTask", ex.toString());
							}
						}
					}
				} catch (Throwable ex) {
					// Any other error stops caching the remaining audio, but the task still
					// reports success.
					Log.e("DownloadFileTask", ex.toString());
				}
				// The layer's download state is checked again now that this zone's files are
				// cached.
				LayersTree.checkDownloadState(mLayer, ZonePlayActivity.this);
				return true;
			} catch (Throwable ex) {
				Log.e("DownloadFileTask", ex.toString());
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On success with no images and no audio, the screen exits with an error; otherwise
			// playback starts, at track 0 when there are tracks. On failure, the message depends
			// on whether a network is available.
			if (result) {
				if (mZone.mImages.size() + mZone.mAudios.size() == 0) {
                    RootActivity.showErrorAndExit(ZonePlayActivity.this, getResources().getString(R.string.no_media_files));
                    return;
				}
				if (mZone.mAudios.size() > 0) {
					mPlayPos = 0;
				}
                Log.i(TAG, "DownloadFileTask - startPlayback");
				startPlayback();
			} else {
			    if (!RootActivity.isNetworkAvailable(getApplicationContext()))
                    RootActivity.showErrorAndExit(ZonePlayActivity.this, getResources().getString(R.string.msgnnetworkerrorTitle),
                            getResources().getString(R.string.msgnnetworkerrorMessage));
                else
                    RootActivity.showErrorAndExit(ZonePlayActivity.this, getResources().getString(R.string.audio_download_fail));
            }
            // The controls come back in every case, including after an error exit was requested.
            findViewById(R.id.player_controls).setVisibility(View.VISIBLE);
            findViewById(R.id.track_time_frame).setVisibility(View.VISIBLE);
            findViewById(R.id.info_text).setVisibility(View.VISIBLE);
            findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
        }
	}

	/**
	 * Cancels the notification posted for this zone, whose id is TourTabActivity.NOTIFICATION_ID
	 * plus the numeric zone id. A non-numeric id throws, and the exception is ignored.
	 */
	private void hideNotifyOnStartZone(Zone zone2play) {
		try {
            NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mNM.cancel(TourTabActivity.NOTIFICATION_ID
					+ Integer.parseInt(zone2play.id));
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Builds the query appended to the zone URL: the coordinates of the last fix, the tour id as
	 * stop, RootActivity.mDeviceIMEI, and hit=1 when the fix lies inside the zone. Locale.US keeps
	 * a dot as the decimal separator and %f gives six decimals, so with no fix at all it reads
	 * lat=0.000000&lng=0.000000 with hit=0.
	 */
	private String getWebParams() {
		double latitude = 0.0, longitude = 0.0;
		String stopId = mTourId;
		String androidId = RootActivity.mDeviceIMEI;
		String hit = "0";
		// Falls back to RootActivity.getCurrentLocation when no enabled provider has a stored fix.
		Location l = getLastKnownLocation();
		if (l == null)
			l = RootActivity.getCurrentLocation();
		if (l != null) {
			latitude = l.getLatitude();
			longitude = l.getLongitude();
			if (GeoTools.isZoneAtLatitude(l,
					mZone.mPolygon, mZone.maxLatitude,
					mZone.minLatitude, mZone.maxLongitude,
					mZone.minLongitude)) {
				hit = "1";
			}
		}
		return String.format(Locale.US, "lat=%f&lng=%f&stop=%s&android=%s&hit=%s", latitude, longitude,
				stopId, androidId, hit);
		
	}

    /**
     * Walks the enabled providers from the end of the list and returns the first stored fix it
     * finds, or null; it does not compare the age or accuracy of fixes.
     */
    private Location getLastKnownLocation() {
        LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
        List<String> providers = service.getProviders(true);

        Location bestLocation = null;
        int countProviders = providers.size();
        for (int i = countProviders - 1; i >= 0; i--) {
            Location l = service.getLastKnownLocation(providers.get(i));
            if (l != null) {
                bestLocation = l;
                break;
            }
        }
        return bestLocation;
    }

    /**
     * Shows the page's full-screen content, such as HTML5 video, in mCustomViewContainer in place
     * of the main content, and forwards page load progress to the window.
     */
    private class ZoneWebChromeClient extends WebChromeClient
            implements MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener {

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            try {
                // Only one custom view is shown at a time; a second request is refused at once
                // through its callback.
                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                mCustomViewContainer.addView(view, COVER_SCREEN_GRAVITY_CENTER);
                mCustomView = view;
                mCustomViewCallback = callback;
                mContentView.setVisibility(View.GONE);
                mCustomViewContainer.setVisibility(View.VISIBLE);
                mCustomViewContainer.bringToFront();
            } catch (Throwable ex) {
                Log.e("ZonePlay", "onShowCustomView" + ex.toString(), ex);
                ex.printStackTrace();
            }

        }

        @Override
        public void onHideCustomView() {
            ZonePlayActivity.this.onCloseCustomView();
        }

        /**
         * Stops the finished media and closes the full-screen view.
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            try {
                mp.stop();
                mCustomViewContainer.setVisibility(View.GONE);
                onHideCustomView();
            } catch (Throwable ex) {
                Log.e("ZonePlay", "onCloseCustomView" + ex.toString(), ex);
                ex.printStackTrace();
            }
        }

        /**
         * Returning true marks every error as handled.
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            try {
                // Page progress of 0 to 100 is scaled to the window's 0 to 10000 progress range;
                // for example, 45 becomes 4500.
                ZonePlayActivity.this.setProgress(newProgress*100);
            } catch (Throwable ex) {
                Log.e("ZonePlay", "onProgressChanged" + ex.toString(), ex);
                ex.printStackTrace();
            }
        }

    }

    /**
     * Decides which links stay in the WebView. App links and direct media files go to other apps;
     * pages on the first page's host or on the zone URL's host stay; links to any other host open
     * externally.
     */
    private class ZoneWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            try {
                // vnd.youtube: links go to an app that handles the scheme. Without one, the id
                // between the prefix and the first ? is turned into a web URL; when there is no ?
                // or no app for that either, a toast is shown. The WebView never loads these links
                // itself.
                if (url.startsWith("vnd.youtube:")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException ex) {
                        try {
                            int qIndex = url.indexOf("?");
                            if (qIndex > 0)
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("http://www.youtube.com/v/%s", url.substring("vnd.youtube:".length(), qIndex)))));
                            else
                                Toast.makeText(ZonePlayActivity.this, "Application not available", Toast.LENGTH_SHORT).show();
                        } catch (ActivityNotFoundException ex3) {
                            Toast.makeText(ZonePlayActivity.this, "Application not available", Toast.LENGTH_SHORT).show();
                        }
                    }
                    return true;
                }
                // Direct audio and video files are opened by a player app through a typed VIEW
                // intent; returning true keeps the WebView from loading them.
                if (url.endsWith(".mp3")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), "audio/*");
                    view.getContext().startActivity(intent);
                    return true;
                }
                if (url.endsWith(".mp4") || url.endsWith(".3gp")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(url), "video/*");
                    view.getContext().startActivity(intent);
                    return true;
                } else {
                    // The first ordinary link is remembered as the reference page and loaded in
                    // place.
                    if (currentUrl == null) {
                        currentUrl = url;
                        return false;
                    }

                    // Compare the domain of the current visible URL with the
                    // URL we were asked to load.
                    Uri currentUri = Uri.parse(currentUrl);
                    Uri newUri = Uri.parse(url);
                    // Example: with currentUrl on host A and a link to host B, the link stays in
                    // the WebView only when the zone URL's host is also B; otherwise it opens in
                    // another app.
                    if (currentUri.getHost().equals(newUri.getHost())) {
                        return false;
                    } else {
                        if (mZone.webUrl != null) {
							Uri baseUri = Uri.parse(mZone.webUrl);
							if (baseUri.getHost().equals(newUri.getHost()))
								return false;
						}
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						startActivity(intent);
						return true;
					}
				}
			} catch (Throwable ex) {
                // Any exception, for instance from a URL without a host, returns false and leaves
                // the loading to the WebView.
                Log.e("ZonePlay", "shouldOverrideUrlLoading" + ex.toString(), ex);
                ex.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Tears down the full-screen view in the reverse order of onShowCustomView and tells the page
     * it is hidden. It does nothing below Froyo, without a custom view, or without a WebView.
     */
    private void onCloseCustomView() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                if (mCustomView == null || mWebView == null)
                    return;

                mCustomView.setVisibility(View.GONE);
                mCustomViewContainer.removeView(mCustomView);
                mCustomView = null;
                mCustomViewContainer.setVisibility(View.GONE);
                mCustomViewCallback.onCustomViewHidden();
                mContentView.setVisibility(View.VISIBLE);
            }
        } catch (Throwable ex) {
            Log.e("ZonePlay", "onCloseCustomView" + ex.toString(), ex);
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes a full-screen view, then walks back through the web history, and only
        // then falls through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK ) && (mWebView != null) &&
                (mCustomViewContainer.getVisibility() == View.VISIBLE )) {
            onCloseCustomView();
        }
        else if ((keyCode == KeyEvent.KEYCODE_BACK ) && (mWebView != null) && mWebView.canGoBack()) {
            mWebView.goBack();

        }
        else
            return super.onKeyDown(keyCode, event);
        return true;
    }

    // Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only web zones get a menu. Its layout depends on webUrlNavBar, and the reload item is
        // removed when the resource flag turns it off.
        if (mWebView != null) {
            MenuInflater inflater = getMenuInflater();
            if (mZone.webUrlNavBar)
                inflater.inflate(R.menu.menu_web_view, menu);
            else
                inflater.inflate(R.menu.menu_web_view_no_nav_panel, menu);
            if (!getResources().getBoolean(R.bool.navigation_menu_refresh_button_visible))
                menu.removeItem(R.id.reload);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean result = false;
        // Back and forward call the WebView directly; the menu holding them is only inflated when
        // a WebView exists.
        if (itemId == R.id.back) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            }
            result = true;
        } else if (itemId == R.id.forward) {
            if (mWebView.canGoForward()) {
                mWebView.goForward();
            }
            result = true;
        } else if (itemId == R.id.done) {
            // Done closes any full-screen view before leaving the screen.
            onCloseCustomView();
            finish();
            result = true;
        } else if (itemId == R.id.reload) {
            if (mWebView != null) {
                onCloseCustomView();
                // Inline HTML is loaded again from the zone; a page from a URL uses
                // WebView.reload.
                if (mZone.webHtml != null) {
                    mWebView.setInitialScale(1);
                    mWebView.loadDataWithBaseURL("file://", mZone.webHtml, "text/html", "UTF-8", null);
                } else
                    mWebView.reload();
            }
            result = true;
        }
        return result;
    }

    /**
     * Width of the default display in pixels, or 0 when there is no context or window manager.
     */
    public static int getDisplayWidth(final Context ctx) {
        if (ctx != null) {
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                return getDisplayWidth(wm.getDefaultDisplay());
            }
        }
        return 0;
    }

    /**
     * Height of the default display in pixels, or 0 when there is no context or window manager;
     * configSurfaceView sizes video from it.
     */
    public static int getDisplayHeight(final Context ctx) {
        if (ctx != null) {
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                return getDisplayHeight(wm.getDefaultDisplay());
            }
        }
        return 0;
    }

    /**
     * Returns 0 for a null display, so callers get a size without checking.
     */
    public static int getDisplayWidth(final Display d) {
        if (d != null) {
            return d.getWidth();
        }
        return 0;
    }

    public static int getDisplayHeight(final Display d) {
        if (d != null) {
            return d.getHeight();
        }
        return 0;
    }

    /**
     * Full-size, centered layout used when a custom view is added to mCustomViewContainer.
     */
    static final FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_CENTER =
            new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

}

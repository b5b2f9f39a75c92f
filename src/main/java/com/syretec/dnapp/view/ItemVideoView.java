/*
 * Inline video cell that shows a cover image and a play button, then streams a URL through one
 * player manager shared by every instance. It runs a small state machine in currentVideoState (0
 * not started, 1 paused, 2 playing), and pause and play also read the visibility of the big play
 * button and the buffering spinner. Once the player is prepared, fullscreen, the seek bar and a
 * progress loop that runs once a second are enabled. Fullscreen moves this view into an overlay on
 * the top activity's content view and later moves it back. Stop, completion and error callbacks
 * all go through resetView, which returns everything to state 0.
 */
package com.syretec.dnapp.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syretec.dnapp.R;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.ViewUtils;
import com.volokh.danylo.video_player_manager.manager.PlayerItemChangeListener;
import com.volokh.danylo.video_player_manager.manager.SingleVideoPlayerManager;
import com.volokh.danylo.video_player_manager.manager.VideoPlayerManager;
import com.volokh.danylo.video_player_manager.ui.ScalableTextureView;
import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

import java.util.Map;

@SuppressLint("ViewConstructor")
public class ItemVideoView extends FrameLayout {
	/**
	 * Static, so every instance hands its URL to this same manager, and stopAnyPlayback in
	 * resetView acts on it too; item-change notifications are ignored.
	 */
	private static VideoPlayerManager<com.volokh.danylo.video_player_manager.meta.MetaData> videoPlayerManager = new SingleVideoPlayerManager(new PlayerItemChangeListener() {
		@Override
		public void onPlayerItemChanged(com.volokh.danylo.video_player_manager.meta.MetaData currentItemMetaData) {
		}
	});
	private Context context;

	// 0: not started, 1: paused, 2: playing
	private int currentVideoState = 0;
	/**
	 * True while this view sits in the fullscreen overlay; the fullscreen button, back press and
	 * resetView set or clear it.
	 */
	private boolean isFull =false;
	private ImageView mHomeRlItemImageView;
	private View mHomeRlItemPlayButton;
	private View mProgressBar;
	private VideoPlayerView mHomeRlItemVideoPlayerView;
	private Handler handler = new Handler();
	/**
	 * Holds the total duration at prepare time, then the remaining milliseconds after each
	 * progress tick.
	 */
	private long rawDuration;
	private  View videoControl,videoControl_play;
	private SeekBar mVideoSeekBar;
	/**
	 * startTouchSeekBar is true while the user drags the bar; during a drag the progress tick
	 * stops writing to the bar, and showControl does not schedule the auto-hide.
	 */
	private boolean seekBar_StopTouch = false;
	private boolean startTouchSeekBar = false;
	private TextView mVideoCurrentProgress, mVideoToteTime, mVideoTag_totalTime;
	private View mVideoTagLayout;
	/**
	 * Set when the player reports prepared and cleared by reset; it gates showControl and the
	 * pause before fullscreen, so the controls only appear once a media player exists.
	 */
	private boolean isCanEnterFullScreen =false;
	private String videoUrl;
	/**
	 * 进入播放回调
	 */
	private OnPlayListener onPlayListener;
	private RotateAnimation rotateAnimation;
	private ImageView videoViewFull_button;
	/**
	 * Hides the control bar after 3 s unless the video is paused; showControl creates it lazily
	 * and reset nulls it.
	 */
	private Runnable runnable_showControl;

	public VideoPlayerView getmHomeRlItemVideoPlayerView() {
		return mHomeRlItemVideoPlayerView;
	}

	/**
	 * The FrameLayout this view is detached from on entering fullscreen; exitFullScreen reattaches
	 * the view there.
	 */
	private FrameLayout currentItemVideoViewParent;
	private FrameLayout fullLayout,frameLayout;
	/**
	 * Last position in milliseconds read by the progress tick.
	 */
	int currentPosition = 0;
	/**
	 * Inflates the layout and sends every clickable child to the id-switching listener in
	 * setClickListener. The control bar gets an empty listener so that it is clickable and taps
	 * land on it.
	 */
	private void initView(Context context) {
		this.context = context;
		View.inflate(context, R.layout.item_videoview_rl, this);
		videoControl = findViewById(R.id.videoControl);
		videoControl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		mHomeRlItemVideoPlayerView = (VideoPlayerView) findViewById(R.id.home_rl_item_videoPlayerView);
		setClickListener(mHomeRlItemVideoPlayerView);
		mHomeRlItemVideoPlayerView.setScaleType(ScalableTextureView.ScaleType.FILL);

		mHomeRlItemImageView = (ImageView) findViewById(R.id.home_rl_item_imageView);
		mHomeRlItemPlayButton = findViewById(R.id.home_rl_item_playerButton);
		setClickListener(mHomeRlItemPlayButton);
		videoControl_play=findViewById(R.id.button_play);
		setClickListener(videoControl_play);
		videoViewFull_button = (ImageView) findViewById(R.id.videoViewFull_button);
		setClickListener(videoViewFull_button);
		mVideoCurrentProgress = ((TextView) findViewById(R.id.video_currentProgress));
		mVideoToteTime = ((TextView) findViewById(R.id.video_toteTime));
		mVideoSeekBar = (SeekBar) findViewById(R.id.videoSeekBar);
		mVideoTagLayout = findViewById(R.id.video_tagLayout);
		mVideoTag_totalTime = ((TextView) findViewById(R.id.video_totalTime));
		mProgressBar = findViewById(R.id.home_rl_item_progressBar);
		// Runs after all views are looked up, because reset writes to them, and puts the view in
		// state 0 with the cover and play button showing.
		reset();
		mHomeRlItemVideoPlayerView.addMediaPlayerListener(new com.volokh.danylo.video_player_manager.ui.MediaPlayerWrapper.MainThreadMediaPlayerListener() {
			@Override
			public void onVideoPreparedMainThread() {
				isCanEnterFullScreen =true;
				hideBuffering();
				mHomeRlItemImageView.setVisibility(GONE);
				mHomeRlItemPlayButton.setVisibility(GONE);
				final MediaPlayer mediaPlayer = mHomeRlItemVideoPlayerView.getMediaPlayer();
				// Stays 0 if the player throws; a zero or negative duration skips the seek-bar
				// wiring below.
				int duration = 0;
				try {
					mVideoCurrentProgress.setText(AppUtils.formatTime(mediaPlayer.getCurrentPosition(), "ms"));
					duration = mediaPlayer.getDuration();
					mVideoToteTime.setText(AppUtils.formatTime(duration, "ms"));
					mVideoToteTime.setVisibility(VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (duration > 0) {
					rawDuration = duration;
					mVideoSeekBar.setProgress(0);
					// The bar works in milliseconds: with max equal to the duration, a progress of
					// 30000 seeks to 30 s.
					mVideoSeekBar.setMax(duration);
					mVideoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
							// Starting a drag stops the tick from moving the bar under the finger
							// and keeps the controls on screen.
							seekBar_StopTouch = false;
							startTouchSeekBar = true;
							showControl();
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							seekBar_StopTouch = true;
							startTouchSeekBar = false;
							if (seekBar_StopTouch) {
								try {
									LogUtils.warn(" progress --> " + seekBar.getProgress());
									// Progress is already in milliseconds, so it is passed
									// straight to seekTo.
									mediaPlayer.seekTo(seekBar.getProgress());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if (!startTouchSeekBar) {
								try {
									// Re-arms the 3 s auto-hide that showControl skipped while the
									// drag was in progress.
									handler.postDelayed(runnable_showControl, 3000);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
				}
				// Starts the progress loop that repeats every second for this player.
				updateCurrentProgress(mediaPlayer);
				if (mediaPlayer != null) {
					// Buffering start and end toggle the spinner, and every other event is only
					// logged; returning false reports the event as unhandled.
					mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
						@Override
						public boolean onInfo(MediaPlayer mp, int what, int extra) {
							switch (what) {
								case MediaPlayer.MEDIA_INFO_UNKNOWN:
									LogUtils.debug("onInfo, MEDIA_INFO_UNKNOWN");
									break;
								case MediaPlayer.MEDIA_INFO_BUFFERING_START:
									LogUtils.debug("onInfo, MEDIA_INFO_BUFFERING_START " + extra);
									showBuffering();
									break;
								case MediaPlayer.MEDIA_INFO_BUFFERING_END:
									LogUtils.debug("onInfo, MEDIA_INFO_BUFFERING_END " + extra);
									hideBuffering();
									break;
								case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
									LogUtils.debug("onInfo, MEDIA_INFO_VIDEO_TRACK_LAGGING");
									break;
								case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
									LogUtils.debug("onInfo, MEDIA_INFO_VIDEO_RENDERING_START");
									break;
								case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
									LogUtils.debug("onInfo, MEDIA_INFO_BAD_INTERLEAVING");
									break;
								case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
									LogUtils.debug("onInfo, MEDIA_INFO_NOT_SEEKABLE");
									break;
								case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
									LogUtils.debug("onInfo, MEDIA_INFO_METADATA_UPDATE");
									break;
								case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
									LogUtils.debug("onInfo, MEDIA_INFO_UNSUPPORTED_SUBTITLE");
									break;
								case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
									LogUtils.debug("onInfo, MEDIA_INFO_SUBTITLE_TIMED_OUT");
									break;
								default:
									break;
							}
							return false;
						}
					});
				}
			}

			@Override
			public void onVideoSizeChangedMainThread(int width, int height) {
			}

			@Override
			public void onVideoStoppedMainThread() {
				// Stop and completion both return the view to state 0 and leave fullscreen.
				resetView();
			}

			@Override
			public void onVideoCompletionMainThread() {
				resetView();
			}

			@Override
			public void onErrorMainThread(final int what, final int extra) {
				AppUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						resetView();
					}
				});
			}

			@Override
			public void onBufferingUpdateMainThread(int percent) {
			}
		});
	}

	/**
	 * Hides the big play button so the spinner takes its place; pause accepts a visible spinner as
	 * a pausable state.
	 */
	private void showBuffering() {
		mHomeRlItemPlayButton.setVisibility(GONE);
		mProgressBar.setVisibility(VISIBLE);
	}

	private void hideBuffering() {
		mProgressBar.setVisibility(GONE);
	}

	/**
	 * One listener dispatches on the clicked view's id, and its body holds a lock on the class, so
	 * clicks from all instances run one at a time.
	 */
	private void setClickListener(final View view) {
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				synchronized (ItemVideoView.class){
					switch (view.getId()) {
						case R.id.home_rl_item_playerButton:
							// When isCanSee is false only a toast appears and no playback state
							// changes; the big button starts from 0 or resumes from 1, and ignores
							// state 2.
							if (isCanSee){
								switch (currentVideoState) {
									case 0:
										startPlay();
										break;
									case 1:
										play();
										break;
									default:
										break;
								}
							}else {
								ToastUtils.showToast("此课程您还没有购买，请前往购买");
							}
							break;
						case R.id.button_play:
							if (isCanSee){
								// Toggle: state 2 pauses, state 1 resumes, state 0 loads the URL.
								if (currentVideoState!=1&&currentVideoState!=0) {
									try {
										pause();
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									if (currentVideoState==1){
										play();
									}
									else if (currentVideoState==0){
										startPlay();
									}
								}
							}else {
								ToastUtils.showToast("此课程您还没有购买，请前往购买");
							}
							break;
						case R.id.videoViewFull_button:
							if (isFull){
								exitFullScreen();
								isFull=false;
							}else {
								enterFullScreen();
								isFull=true;
							}
							break;
						case R.id.home_rl_item_videoPlayerView:
							// Tapping the video while the controls are visible pauses it, which
							// also shows the big play button; in either case showControl then
							// restarts the 3 s hide timer.
							if (videoControl.getVisibility()==VISIBLE){
								try {
									pause();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							showControl();
							break;
						default:
							LogUtils.warn("ItemVideoView 出现异常 - 406L");
							break;
					}
				}
			}
		});
	}

	/**
	 * Notifies the listener before it checks the URL, then hides the tag overlay, shows the
	 * spinner and selects the play toggle. The manager call and the switch to state 2 happen only
	 * after 500 ms.
	 */
	private void startPlay() {
		if (onPlayListener != null) {
			onPlayListener.onPlay(ItemVideoView.this);
		}
		if (TextUtils.isEmpty(videoUrl)) {
			ToastUtils.showToast("播放失败: 0");
			return;
		}
		mVideoTagLayout.setVisibility(GONE);
		mVideoTag_totalTime.setVisibility(GONE);
		showBuffering();
		videoControl_play.setSelected(true);
		postDelayed(new Runnable() {
			@Override
			public void run() {
				currentVideoState = 2;
				videoPlayerManager.playNewVideo(null, mHomeRlItemVideoPlayerView, videoUrl);
			}
		}, 500);
	}

	/**
	 * Shows the controls only after playback has begun and the player is prepared. It cancels any
	 * pending hide and posts a new 3 s hide unless the bar is being dragged; while paused (state
	 * 1) the hide leaves the controls visible.
	 */
	private void showControl() {
		if (videoControl != null&&currentVideoState!=0&&isCanEnterFullScreen) {
			videoControl.setVisibility(VISIBLE);
			if (runnable_showControl==null){
				runnable_showControl=new Runnable() {
					@Override
					public void run() {
						if (currentVideoState!=1){
							videoControl.setVisibility(GONE);
						}
					}
				};
			}
			handler.removeCallbacks(runnable_showControl);
			if (!startTouchSeekBar) {
				handler.postDelayed(runnable_showControl, 3000);
			}
		}
	}

	/**
	 * If the video is playing, it pauses quietly: pause(true) keeps the big button hidden. After
	 * 300 ms it adds an overlay to the top BaseActivity's content view, routes back press to
	 * exitFullScreen, requests landscape, keeps the screen on and moves this view into the
	 * overlay.
	 */
	private void enterFullScreen() {
		if (currentVideoState==2&&isCanEnterFullScreen){
			try {
				pause(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		postDelayed(new Runnable() {
			@Override
			public void run() {
				Activity topActivity = AppUtils.getTopActivity();
				if (topActivity instanceof BaseActivity) {
					final BaseActivity baseActivity = (BaseActivity) topActivity;
					fullLayout = (FrameLayout) AppUtils.inflateView(R.layout.popw_video);
					View content = baseActivity.findContentView();
					if (content instanceof FrameLayout||content instanceof CoordinatorLayout) {
						if (content instanceof FrameLayout)
							((FrameLayout) content).addView(fullLayout);
						else ((CoordinatorLayout) content).addView(fullLayout);
						baseActivity.setBackPressRunnable(new OnContinueRunnable() {
							@Override
							public void continueRunnable(Map<String, String> requestParams) {
								exitFullScreen();
								isFull=false;
							}
						});
						try {
							AppUtils.getTopActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							AppUtils.keepScreenOn(AppUtils.getTopActivity());
							videoViewFull_button.setImageResource(R.drawable.icon_videofullscreen_en);
							// exitFullScreen toggles under the opposite condition, so the two
							// calls pair up.
							if (AppUtils.isImmersiveFlagAbsent()){
								AppUtils.toggleFullScreen();
							}
							try {
								AppUtils.getTopActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
									@Override
									public void onSystemUiVisibilityChange(int visibility) {
										// The system bars came back. The
										// controls are shown, and the navigation bar is hidden
										// again after 2.5 s.
										if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
											showControl();
											postDelayed(new Runnable() {
												@Override
												public void run() {
													fullLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
												}
											},2500);
										}
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						ViewParent parent = getParent();
						if (parent instanceof FrameLayout) {
							currentItemVideoViewParent = (FrameLayout) parent;
							ViewUtils.removeFromParent(ItemVideoView.this);
							fullLayout.addView(ItemVideoView.this);
						}else return;
						postDelayed(new Runnable() {
							@Override
							public void run() {
								// State 1 with the big button hidden marks the quiet pause made
								// for the move, so playback resumes; a pause by the user shows the
								// button and is left alone.
								if (currentVideoState==1&&mHomeRlItemPlayButton.getVisibility()==GONE){
									play(true);
								}
							}
						},100);
					}
				}
			}
		},300);
	}

	/**
	 * Builds the tick lazily around this player. It reposts itself every 1000 ms while the state
	 * is not 0, and updates the bar unless the user is dragging it. reset nulls it, so the next
	 * prepare captures the new player.
	 */
	private void updateCurrentProgress(final MediaPlayer mediaPlayer) {
		if (runnable_updateVideoProgress==null){
			runnable_updateVideoProgress=new Runnable() {
				@Override
				public void run() {
					int duration= 0;
					// Cleared first, so a player that throws shows position 0.
					currentPosition=0;
					try {
						currentPosition = mediaPlayer.getCurrentPosition();
						duration = mediaPlayer.getDuration();
					} catch (Exception e) {
						e.printStackTrace();
					}
					mVideoCurrentProgress.setText(AppUtils.formatTime(currentPosition, "ms"));
					if (!startTouchSeekBar) {
						mVideoSeekBar.setProgress(currentPosition);
						mVideoSeekBar.setMax(duration);
					}
					// For example, duration 60000 and position 15000 give 45000 ms remaining.
					rawDuration =  duration - currentPosition;
					if (currentVideoState!=0) {
						handler.removeCallbacks(runnable_updateVideoProgress);
						handler.postDelayed(runnable_updateVideoProgress, 1000);
					}
				}
			};
		}
		handler.removeCallbacks(runnable_updateVideoProgress);
		handler.postDelayed(runnable_updateVideoProgress, 0);
	}

	/**
	 * Restores portrait, drops keep-screen-on and the system UI listener, restores the icon and
	 * undoes immersive mode, and pauses quietly if the video is playing. After 300 ms it removes
	 * the overlay, returns the view to its saved parent, and resumes the video 100 ms later.
	 */
	private void exitFullScreen() {
		try {
			AppUtils.getTopActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			AppUtils.cancelKeepScreenOn(AppUtils.getTopActivity());
			AppUtils.getTopActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
			videoViewFull_button.setImageResource(R.drawable.icon_videofullscreen);
			if (!AppUtils.isImmersiveFlagAbsent()){
				AppUtils.toggleFullScreen();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (currentVideoState==2){
			try {
				pause(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		postDelayed(new Runnable() {
			@Override
			public void run() {
				// Without a prior enterFullScreen there is no overlay or saved parent, so nothing
				// is moved.
				if (fullLayout==null||currentItemVideoViewParent==null) return;
				ViewUtils.removeFromParent(fullLayout);
				ViewUtils.removeFromParent(ItemVideoView.this);
				currentItemVideoViewParent.addView(ItemVideoView.this);
				postDelayed(new Runnable() {
					@Override
					public void run() {
						if (currentVideoState==1&&mHomeRlItemPlayButton.getVisibility()==GONE){
							play(true);
						}
					}
				},100);
			}
		},300);
	}

	public void setOnPlayListener(OnPlayListener onPlayListener) {
		this.onPlayListener = onPlayListener;
	}

	/**
	 * Built from code with a URL; the XML constructors leave videoUrl null until setVideoUrl is
	 * called, and until then startPlay only shows a toast.
	 */
	public ItemVideoView(Context context, String videoUrl) {
		super(context);
		this.videoUrl = videoUrl;
		initView(context);
	}

	public ItemVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ItemVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	private void pause() {
		pause(false);
	}
	/**
	 * Defaults to true; when false, both play buttons only show a toast.
	 */
	private boolean isCanSee=true;
	public void setCanSee(boolean canSee) {
		LogUtils.info(canSee+"---isCanSee");
		isCanSee = canSee;
	}
	/**
	 * Acts only when the big button is hidden and the video is either playing or still buffering,
	 * so a tap during the 500 ms load is caught. Passing true keeps the big button hidden, which
	 * the fullscreen moves use as their resume marker.
	 */
	private void pause(boolean isFullScreenOrClose) {
		if (mHomeRlItemPlayButton.getVisibility() == GONE&&(currentVideoState==2||mProgressBar.getVisibility()==VISIBLE)) {
			mHomeRlItemVideoPlayerView.pause();
			currentVideoState = 1;
			videoControl_play.setSelected(false);
			if (!isFullScreenOrClose){
				mHomeRlItemPlayButton.setVisibility(VISIBLE);
			}
		}
	}

	/**
	 * Resumes and schedules the controls to hide after 3 s.
	 */
	public void play() {
		play(false);
		try {
			handler.postDelayed(runnable_showControl, 3000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private Runnable runnable_updateVideoProgress;
	/**
	 * Only resumes from state 1; from state 0 nothing happens, because loading the URL is
	 * startPlay's job.
	 */
	public void play(boolean isFullScreenOrClose) {
		if (currentVideoState==1) {
			mHomeRlItemVideoPlayerView.start();
			currentVideoState = 2;
			videoControl_play.setSelected(true);
			if (!isFullScreenOrClose)
				mHomeRlItemPlayButton.setVisibility(GONE);
		}
	}
	/**
	 * Stores the URL for the next startPlay and loads the cover only when a cover URL is given; a
	 * video already playing is not touched.
	 */
	public void setVideoUrl(String videoUrl, String urlImge) {
		this.videoUrl = videoUrl;
		if (!TextUtils.isEmpty(urlImge)) {
			Glide.with(AppUtils.getContext()).load(urlImge).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().into(mHomeRlItemImageView);
		}
	}

	/**
	 * Loads the cover with full disk caching and center crop, without the empty check that
	 * setVideoUrl makes.
	 */
	public void setImgUrl(String urlImge) {
		Glide.with(AppUtils.getContext()).load(urlImge).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().into(mHomeRlItemImageView);
	}

	public ImageView getCover(){return mHomeRlItemImageView;}

	/**
	 * Resets the UI, leaves fullscreen if it is active, then asks the shared manager to stop
	 * playback.
	 */
	public void resetView() {
		if (videoPlayerManager!=null) {
			try {
				reset();
				if (isFull){
					exitFullScreen();
					isFull=false;
				}
				videoPlayerManager.stopAnyPlayback();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes every pending handler callback and nulls both runnables so they are rebuilt for the
	 * next player. It then restores the idle layout (cover, big button and tags shown; spinner and
	 * controls hidden) and blocks fullscreen until the next prepare.
	 */
	private void reset() {
		try {
			if (handler != null) {
				runnable_updateVideoProgress=null;
				runnable_showControl=null;
				handler.removeCallbacksAndMessages(null);
			}
			seekBar_StopTouch = false;
			isCanEnterFullScreen=false;
			videoControl_play.setSelected(false);
			mVideoTag_totalTime.setVisibility(VISIBLE);
			mProgressBar.setVisibility(GONE);
			videoControl.setVisibility(GONE);
			currentVideoState= 0;
			mHomeRlItemPlayButton.setVisibility(VISIBLE);
			mHomeRlItemImageView.setVisibility(VISIBLE);
			mVideoTagLayout.setVisibility(VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * True when paused or playing; only state 0 counts as not playing.
	 */
	public boolean isPlay(){
		return currentVideoState!=0;
	}
}

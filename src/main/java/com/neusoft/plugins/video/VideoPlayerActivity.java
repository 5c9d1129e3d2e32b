/*
 * Full-screen player that streams the path passed in the VideoURI extra through a MediaPlayer onto
 * a SurfaceView and reports back when it has played to the end. Creating the surface builds a
 * fresh player, which prepares asynchronously; playback starts only once both onPrepared and a
 * nonzero onVideoSizeChanged have arrived, from whichever comes second. A Timer ticks every 500 ms
 * on its own thread and posts to a Handler that updates the time label and seek bar on the
 * activity's thread, while touches toggle the control panel and the seek bar seeks on release.
 * Near the end, onCompletion returns isCompleted=true to the caller and finishes.
 */
package com.neusoft.plugins.video;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valnono.pregnant.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayerActivity extends Activity implements
        OnCompletionListener, OnBufferingUpdateListener,
        OnPreparedListener, OnVideoSizeChangedListener,
        SurfaceHolder.Callback {
    private static final String TAG = "MediaPlayer";
    /**
     * Intent extra key holding the media path or URL; VideoPlayerPlugin fills it from its first
     * argument.
     */
    public static final String EXTRA_URI = "VideoURI";
    private ImageView btnPause;
    private SurfaceView mPreview;
    private RelativeLayout controller;
    private TextView text;
    private MediaPlayer mMediaPlayer;
    /**
     * Set by onVideoSizeChanged and onPrepared respectively; playback starts only when both are
     * true, and clean resets both for each new player.
     */
    private boolean mIsVideoSizeKnown = false;
    private boolean mIsVideoReadyToBePlayed = false;
    /**
     * Video dimensions in pixels, applied to the surface buffer by startVideoPlayback.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    private SurfaceHolder holder;
    private String path;
    private Bundle extras;
    private boolean mIsPaused = false;//是否暂停

    private boolean mIsBuffing = false;//是否缓冲

    /**
     * Created with the activity; scheduled in onCreate to tick every 500 ms, cancelled in onDestroy.
     */
    private Timer mTimer = new Timer();
    /**
     * Length in ms recorded in onPrepared; it stays 0 until then, which keeps onCompletion from
     * finishing.
     */
    private int duration = 0;
    /**
     * Position in ms saved by onPause; clean leaves it untouched, so a resumed or newly built
     * player seeks back to it after starting.
     */
    private int savedpos = 0;
    private SeekBar skbProgress;
    /**
     * Handler message code that hides the controller; the timer posts code 0, which only refreshes
     * progress.
     */
    private final int CHIDE = 1;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        mPreview = findViewById(R.id.surfaceView1);
        holder = mPreview.getHolder();
        // surfaceCreated fires later and calls playVideo, so the player is built there, not in
        // onCreate.
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Starts ticking at once; the task returns early until a player exists.
        mTimer.schedule(mTimerTask, 0, 500);
        extras = getIntent().getExtras();
        // path must be set before playVideo runs; surface callbacks arrive only after onCreate
        // returns, so reading it after addCallback is still in time.
        path = extras.getString(EXTRA_URI);
        Log.e(TAG, path);
        controller = findViewById(R.id.controller);
        btnPause = findViewById(R.id.btnPause);
        btnPause.setOnClickListener(new ClickEvent());
        // Hidden until playback starts; onPrepared or startVideoPlayback makes it visible.
        btnPause.setVisibility(View.INVISIBLE);
        text = findViewById(R.id.textView1);
        text.setText("正在连接资源...");
        skbProgress = findViewById(R.id.skbProgress);
        skbProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());
    }

    class ClickEvent implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Clicks before preparation do nothing; afterwards each click flips between pause and
            // start and swaps the icon to the opposite action.
            if (mIsVideoReadyToBePlayed) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    btnPause.setImageResource(R.drawable.play);
                } else {
                    mMediaPlayer.start();
                    btnPause.setImageResource(R.drawable.pause);
                }
            }
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finger lift after preparation toggles the controller, and showing it also syncs
        // the icon with the player state; other touches fall through to the default handling.
        if (mIsVideoReadyToBePlayed && event.getAction() == MotionEvent.ACTION_UP) {
            if (controller.isShown()) {//控制控制面板的隐藏
                controller.setVisibility(View.INVISIBLE);
            } else {
                controller.setVisibility(View.VISIBLE);
                btnPause.setVisibility(View.VISIBLE);
                if (mMediaPlayer.isPlaying()) {
                    btnPause.setImageResource(R.drawable.pause);
                } else {
                    btnPause.setImageResource(R.drawable.play);
                }
            }
            return false;
        }
        return super.onTouchEvent(event);
    }


    private void playVideo() {
        // Releases the player of an earlier surface, then resets the readiness flags so onPrepared
        // and onVideoSizeChanged must both report again for this new player.
        releaseMediaPlayer();
        clean();
        try {

            // A new player per surface; reset on a fresh instance just puts it in the idle state
            // setDataSource requires.
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.setDisplay(holder);
            // prepareAsync returns at once; onPrepared and onVideoSizeChanged arrive later through
            // the listeners set below.
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setScreenOnWhilePlaying(true);

            //一些错误的回调函数
            mMediaPlayer.setOnErrorListener(new OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    try {
                        // Drops the player and the readiness flags so the timer, handler and
                        // controls treat playback as stopped before the message is shown.
                        releaseMediaPlayer();
                        clean();
                        Log.e(TAG, "err what =" + what + " extra= " + extra);
                        text.setText("播放发生异常!");
                    } catch (Exception e) {
                        text.setText(e.toString());
                        e.printStackTrace();
                    }
                    // Returning true marks the error handled, so the released player reports no completion.
                    return true;
                }
            });
            //播放信息回调,包括缓冲开始和缓冲结束
            mMediaPlayer.setOnInfoListener(new OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    Log.e(TAG, "info what=" + what + " extra=" + extra);
                    switch (what) {
                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                            //当缓冲不足时
                            text.setText("正在缓冲...");
                            // While set, the progress handler leaves the buffering text in place
                            // instead of overwriting it.
                            mIsBuffing = true;
                            break;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                            // Buffering is over, so the position/duration label comes back at once
                            // rather than on the next tick.
                            text.setText(formatTime(mp.getCurrentPosition()) + "/" + formatTime(mp.getDuration()));
                            mIsBuffing = false;
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });

            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);


        } catch (Exception e) {
            // Reached when, for example, setDataSource rejects the path; the player never
            // prepares, so no playback starts.
            e.printStackTrace();
            text.setText("播放发生异常!");
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.e(TAG, "complete" + duration / 1000 + " " + mp.getCurrentPosition() / 1000);
        // Counts as finished only within 2 s of the end, comparing whole seconds: with duration
        // 125,400 ms the threshold is 125 − 2 = 123, so position 123,900 ms (123 s) finishes and
        // 60,000 ms does not. A duration of 0, before onPrepared, never finishes.
        if (duration != 0 && mp.getCurrentPosition() / 1000 >= duration / 1000 - 2) {
            text.setText("播放完毕");
            btnPause.setImageResource(R.drawable.play);
            if (!controller.isShown()) {//控制控制面板的隐藏
                controller.setVisibility(View.VISIBLE);
            }
            // The caller gets isCompleted=true with RESULT_OK; VideoPlayerPlugin turns that into
            // its success callback.
            Intent intent = new Intent();
            intent.putExtra("isCompleted", true);
            setResult(RESULT_OK, intent);
            finish();
        }
        Log.d(TAG, "onCompletion");
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.v(TAG, "onVideoSizeChanged");
        // Zero sizes are ignored and leave mIsVideoSizeKnown false, so playback keeps waiting for
        // a valid report.
        if (width == 0 || height == 0) {
            Log.e(TAG, "invalid video width(" + width + ") or height(" + height
                    + ")");
            return;
        }
        mIsVideoSizeKnown = true;
        mVideoWidth = width;
        mVideoHeight = height;
        // mIsVideoSizeKnown was just set, so this waits only on onPrepared; if preparation comes
        // later, onPrepared starts playback itself.
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            startVideoPlayback();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "onPrepared");
        mIsVideoReadyToBePlayed = true;
        // duration is needed by onCompletion whichever of the two callbacks starts playback.
        duration = mp.getDuration();
        // The ready flag was just set, so this depends only on the size being known; otherwise
        // onVideoSizeChanged starts playback later through startVideoPlayback.
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            mp.start();
            // Resumes from the position saved by onPause, for example when the surface was
            // recreated and a new player built.
            if (savedpos != 0)
                mp.seekTo(savedpos);
            // This path starts without setFixedSize, unlike startVideoPlayback, and shows
            // 00:00/total until the first tick.
            text.setText(formatTime(0) + "/" + formatTime(duration));
            btnPause.setVisibility(View.VISIBLE);
            btnPause.setImageResource(R.drawable.pause);
        }
    }

    /**
     * Formats milliseconds as mm:ss through Date in UTC, so hours are dropped: 3,725,000 ms
     * (1 h 2 min 5 s) shows 02:05.
     */
    public String formatTime(long time) {
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss", Locale.CHINESE);
        // UTC keeps epoch 0 at 00:00; in a zone offset by +05:30 the minutes would read 30 too
        // many.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        // Each new surface builds a new player; playVideo first releases any earlier one.
        playVideo();
    }

    /**
     * @Title: onBufferingUpdate
     * @Description:当使用网络路径进行播放视频时才会有缓冲
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int bufferingProgress) {
        // 设置当前缓冲进度
        skbProgress.setSecondaryProgress(bufferingProgress);
    }

    /**
     * Runs on the Timer's own thread, so it touches no views and only posts message 0; ticks are
     * skipped while unprepared, not playing, or while the user holds the seek bar, so a drag is
     * not overwritten.
     */
    TimerTask mTimerTask = new TimerTask() {
        @Override
        public void run() {
            if (mMediaPlayer == null)
                return;
            if (mIsVideoReadyToBePlayed && mMediaPlayer.isPlaying()
                    && skbProgress.isPressed() == false) {
                handleProgress.sendEmptyMessage(0);
            }
        }
    };

    /**
     * @Description:设置播放进度
     */
    Handler handleProgress = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Runs on the Looper of the thread that built the activity; CHIDE additionally hides
            // the controller, then any message refreshes progress.
            int position;

            switch (msg.what) {
                case CHIDE:
                    controller.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
            //如果视频没有缓冲，则更新时间进度
            if (mMediaPlayer == null)
                return;
            position = mMediaPlayer.getCurrentPosition();
            // Reads the live duration from the player; this local hides the duration field.
            int duration = mMediaPlayer.getDuration();
            // Skipped while buffering, so the buffering text stays, and while the player reports
            // no positive duration yet.
            if (duration > 0 && !mIsBuffing) {
                //计算进度
                long pos = skbProgress.getMax() * position / duration;
                text.setText(formatTime(position) + "/" + formatTime(duration));
                // pos = max × position / duration, multiplied first so the integer divide keeps
                // precision: max 100, position 30,000 ms and duration 120,000 ms give 25.
                skbProgress.setProgress((int) pos);
            }
        }
    };


    /**
     * Turns bar positions into a seek target in ms and seeks only when the user lets go.
     */
    class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
        /**
         * Last target in ms, not bar units; also updated by the handler's setProgress calls, which
         * fire onProgressChanged as well.
         */
        int progress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Before preparation the player may still be null or unprepared, so nothing is
            // computed.
            if (mIsVideoReadyToBePlayed == false)
                return;
            // Bar 50 of max 100 with duration 120,000 ms gives 50 × 120,000 / 100 = 60,000 ms.
            this.progress = progress * mMediaPlayer.getDuration()
                    / seekBar.getMax();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mIsVideoReadyToBePlayed) {
                // Seeks to the target from the most recent onProgressChanged.
                mMediaPlayer.seekTo(progress);
            }
        }
    }

    @Override
    protected void onPause() {
        Log.e(TAG, "onPause");
        // Only a playing player is paused and remembered; mIsPaused tells onResume that this
        // method, not the pause button, stopped playback.
        if (mMediaPlayer != null && mIsVideoReadyToBePlayed) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mIsPaused = true;
                btnPause.setImageResource(R.drawable.play);
                // Besides onResume, any later start through onPrepared or startVideoPlayback
                // reapplies this position.
                savedpos = mMediaPlayer.getCurrentPosition();

            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (mMediaPlayer != null && mIsVideoReadyToBePlayed) {
            // Resumes only what onPause paused, then seeks back to the saved position.
            if (mIsPaused) {
                Log.e(TAG, "onResume");
                mMediaPlayer.start();
                mMediaPlayer.seekTo(savedpos);
                btnPause.setImageResource(R.drawable.pause);
                mIsPaused = false;
            }
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy");
        super.onDestroy();
        // Release all media-related resources. In a more complicated
        // application you might need to keep these resources around for
        // performance reasons, but for simplicity we'll destroy everything
        // in the activity's onDestroy().
        if (mMediaPlayer != null && mIsVideoReadyToBePlayed) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
        }
        // Cancelling the Timer stops further ticks; the release below nulls the player for any
        // message already queued to the handler.
        mTimer.cancel();
        releaseMediaPlayer();
        clean();
    }


    /**
     * Nulling the field is what the timer task, handler and lifecycle methods test before touching
     * the player.
     */
    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Resets size and readiness so a new player must report both again; savedpos and duration are
     * kept.
     */
    private void clean() {
        mVideoWidth = 0;
        mVideoHeight = 0;
        mIsVideoReadyToBePlayed = false;
        mIsVideoSizeKnown = false;
    }

    /**
     * Sizes the surface buffer to the video, starts, and reapplies savedpos; the time label is
     * left to the next handler tick.
     */
    private void startVideoPlayback() {
        Log.v(TAG, "startVideoPlayback");
        holder.setFixedSize(mVideoWidth, mVideoHeight);
        mMediaPlayer.start();
        if (savedpos != 0)
            mMediaPlayer.seekTo(savedpos);
        btnPause.setVisibility(View.VISIBLE);
        btnPause.setImageResource(R.drawable.pause);
    }
}

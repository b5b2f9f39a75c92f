/*
 * Stand-in for ArtPlayer's ControlPanel (org.salient.artplayer.ui), as the app's copy has it: the
 * cover, title, start button, time and seek bar over a VideoView, plus setCanSee: a panel that
 * may not be seen (a course not bought) answers the start button with a toast instead of playing.
 */
package org.salient.artplayer.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.salient.artplayer.MediaPlayerManager;
import org.salient.artplayer.R;
import org.salient.artplayer.Utils;
import org.salient.artplayer.VideoView;

public class ControlPanel extends FrameLayout {
    private VideoView target;
    private boolean canSee = true;
    private boolean seeking;
    private final View cover;
    private final TextView start;
    private final View loading;
    private final View close;
    private final View bottom;
    private final TextView current;
    private final TextView total;
    private final SeekBar seekBar;
    private final Runnable tick = new Runnable() {
        public void run() {
            MediaPlayerManager manager = MediaPlayerManager.instance();
            current.setText(Utils.stringForTime(manager.getCurrentPosition()));
            total.setText(Utils.stringForTime(manager.getDuration()));
            if (!seeking) {
                seekBar.setMax(manager.getDuration());
                seekBar.setProgress(manager.getCurrentPosition());
            }
            postDelayed(this, 1000);
        }
    };

    public ControlPanel(Context context) {
        super(context);
        inflate(context, R.layout.salient_layout_video_control_panel, this);
        cover = findViewById(R.id.video_cover);
        start = (TextView) findViewById(R.id.salient_start);
        loading = findViewById(R.id.salient_loading);
        close = findViewById(R.id.salient_close);
        bottom = findViewById(R.id.salient_bottom);
        current = (TextView) findViewById(R.id.current);
        total = (TextView) findViewById(R.id.total);
        seekBar = (SeekBar) findViewById(R.id.bottom_seek_progress);
        start.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!canSee) {
                    Toast.makeText(getContext(), "此课程您还没有购买，请前往购买", Toast.LENGTH_SHORT).show();
                } else if (target != null) {
                    target.start();
                }
            }
        });
        close.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                MediaPlayerManager.instance().closeTinyWindow();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            public void onStartTrackingTouch(SeekBar bar) {
                seeking = true;
            }

            public void onStopTrackingTouch(SeekBar bar) {
                seeking = false;
                MediaPlayerManager.instance().seekTo(bar.getProgress());
            }
        });
    }

    /** Set by VideoView.setControlPanel. */
    public void setTarget(VideoView target) {
        this.target = target;
    }

    public void setCanSee(boolean canSee) {
        this.canSee = canSee;
    }

    /** Nothing playing: the cover and the start button. */
    public void onStateIdle() {
        removeCallbacks(tick);
        cover.setVisibility(VISIBLE);
        start.setVisibility(VISIBLE);
        start.setText("播放");
        loading.setVisibility(GONE);
        bottom.setVisibility(GONE);
        close.setVisibility(target != null && target.getWindowType() == VideoView.WindowType.TINY ? VISIBLE : GONE);
    }

    public void onStatePreparing() {
        start.setVisibility(GONE);
        loading.setVisibility(VISIBLE);
    }

    public void onStatePlaying() {
        showPlayback(true);
    }

    public void onStatePaused() {
        showPlayback(false);
    }

    public void onStateError() {
        onStateIdle();
        Toast.makeText(getContext(), "播放失败", Toast.LENGTH_SHORT).show();
    }

    /** Something is playing or paused: the start button pauses or resumes; time and seek bar show. */
    private void showPlayback(boolean running) {
        removeCallbacks(tick);
        cover.setVisibility(GONE);
        loading.setVisibility(GONE);
        start.setVisibility(VISIBLE);
        start.setText(running ? "暂停" : "播放");
        bottom.setVisibility(VISIBLE);
        close.setVisibility(target != null && target.getWindowType() == VideoView.WindowType.TINY ? VISIBLE : GONE);
        if (running) {
            post(tick);
        }
    }
}

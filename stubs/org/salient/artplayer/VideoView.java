/*
 * Stand-in for ArtPlayer's VideoView (org.salient.artplayer): a view that shows what
 * MediaPlayerManager plays, on a TextureView, under its ControlPanel. A list row that is playing
 * and leaves the window tells its OnWindowDetachedListener (or stops playing without one); a tiny
 * window floats over the activity's content.
 */
package org.salient.artplayer;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.salient.artplayer.ui.ControlPanel;

public class VideoView extends FrameLayout implements TextureView.SurfaceTextureListener {

    public enum WindowType {
        NORMAL, LIST, TINY
    }

    private Surface surface;
    private Object dataSourceObject;
    private Object data;
    private WindowType windowType = WindowType.NORMAL;
    private ControlPanel controlPanel;
    private VideoView parentVideoView;
    private Comparator comparator;
    private OnWindowDetachedListener onWindowDetachedListener;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        TextureView textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setUp(String url) {
        setUp(url, WindowType.NORMAL, null);
    }

    public void setUp(Object dataSourceObject, WindowType windowType, Object data) {
        this.dataSourceObject = dataSourceObject;
        this.windowType = windowType;
        this.data = data;
        if (controlPanel != null) {
            controlPanel.onStateIdle();
        }
    }

    public Object getDataSourceObject() {
        return dataSourceObject;
    }

    public Object getData() {
        return data;
    }

    public WindowType getWindowType() {
        return windowType;
    }

    public void setControlPanel(ControlPanel controlPanel) {
        if (this.controlPanel != null) {
            removeView(this.controlPanel);
        }
        this.controlPanel = controlPanel;
        controlPanel.setTarget(this);
        addView(controlPanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ControlPanel getControlPanel() {
        return controlPanel;
    }

    public void setParentVideoView(VideoView parentVideoView) {
        this.parentVideoView = parentVideoView;
    }

    VideoView getParentVideoView() {
        return parentVideoView;
    }

    public void setComparator(Comparator comparator) {
        this.comparator = comparator;
    }

    public void setOnWindowDetachedListener(OnWindowDetachedListener listener) {
        onWindowDetachedListener = listener;
    }

    /** Floats this view over the activity's content with these params and shows the playback in it. */
    public void startTinyWindow(FrameLayout.LayoutParams params) {
        windowType = WindowType.TINY;
        Context context = getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        ((ViewGroup) ((Activity) context).findViewById(android.R.id.content)).addView(this, params);
        MediaPlayerManager.instance().show(this);
    }

    /** Whether this view shows what the manager plays: the comparator's answer, else the same source. */
    public boolean isCurrentPlay() {
        MediaPlayerManager manager = MediaPlayerManager.instance();
        if (!manager.hasPlayer()) {
            return false;
        }
        return comparator != null ? comparator.compare(this)
                : dataSourceObject != null && dataSourceObject.equals(manager.getDataSource());
    }

    /** The start button: plays this view's source, or pauses / resumes it when it is playing. */
    public void start() {
        MediaPlayerManager manager = MediaPlayerManager.instance();
        if (!isCurrentPlay()) {
            manager.play(this);
        } else if (manager.isPlaying()) {
            manager.pause();
        } else {
            manager.show(this);
            manager.resume();
        }
    }

    Surface getSurface() {
        return surface;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A list row back on screen takes its playback back from the tiny window.
        VideoView tiny = MediaPlayerManager.instance().getTinyWindow();
        if (windowType == WindowType.LIST && tiny != null && tiny.parentVideoView == this && isCurrentPlay()) {
            MediaPlayerManager.instance().closeTinyWindow();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (windowType == WindowType.LIST && isCurrentPlay()) {
            if (onWindowDetachedListener != null) {
                onWindowDetachedListener.onDetached(this);
            } else {
                MediaPlayerManager.instance().releasePlayerAndView(getContext());
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        MediaPlayerManager.instance().surfaceChanged(this);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        Surface old = surface;
        surface = null;
        MediaPlayerManager.instance().surfaceChanged(this);
        if (old != null) {
            old.release();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}

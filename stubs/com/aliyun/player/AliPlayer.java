// Stand-in for the Aliyun player SDK (not served by any registry; a player is a renderer and a
// device, so this plain stand-in only keeps its state and calls its listeners). It decodes
// nothing: a source is prepared as soon as it names its media, and its duration is 0.
// States: 0 idle, 1 initialized, 2 prepared, 3 started, 4 paused, 5 stopped, 7 error.
package com.aliyun.player;

import android.view.Surface;

import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.source.UrlSource;
import com.aliyun.player.source.VidAuth;

public class AliPlayer implements IPlayer {
    private Object source;
    private int state = 0;
    private long position;
    private boolean loop;
    private float speed = 1f;
    private int maxAccurateSeekDelta;
    private RotateMode rotateMode = RotateMode.ROTATE_0;
    private PlayerConfig config = new PlayerConfig();
    private Surface surface;

    private OnErrorListener onErrorListener;
    private OnCompletionListener onCompletionListener;
    private OnPreparedListener onPreparedListener;
    private OnInfoListener onInfoListener;
    private OnStateChangedListener onStateChangedListener;
    private OnLoadingStatusListener onLoadingStatusListener;

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        if (onStateChangedListener != null) {
            onStateChangedListener.onStateChanged(newState);
        }
    }

    private boolean sourceNamesMedia() {
        if (source instanceof UrlSource) {
            return ((UrlSource) source).getUri() != null;
        }
        if (source instanceof VidAuth) {
            return ((VidAuth) source).getVid() != null && ((VidAuth) source).getPlayAuth() != null;
        }
        return false;
    }

    public void setDataSource(UrlSource urlSource) {
        source = urlSource;
        position = 0;
        setState(1);
    }

    public void setDataSource(VidAuth vidAuth) {
        source = vidAuth;
        position = 0;
        setState(1);
    }

    /**
     * In this stub prepare runs synchronously and calls the loading and prepared listeners before
     * it returns, while the SDK's prepare is asynchronous and reports through its listeners later.
     */
    public void prepare() {
        if (!sourceNamesMedia()) {
            setState(7);
            if (onErrorListener != null) {
                onErrorListener.onError(new ErrorInfo(0x20010001, source == null ? "no data source" : "source names no media"));
            }
            return;
        }
        if (onLoadingStatusListener != null) {
            onLoadingStatusListener.onLoadingBegin();
            onLoadingStatusListener.onLoadingEnd();
        }
        setState(2);
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared();
        }
    }

    public void start() {
        if (state == 2 || state == 4 || state == 5 || state == 6) {
            setState(3);
        }
    }

    public void pause() {
        setState(4);
    }

    public void stop() {
        setState(5);
    }

    public void release() {
        setState(0);
        source = null;
        onErrorListener = null;
        onCompletionListener = null;
        onPreparedListener = null;
        onInfoListener = null;
        onStateChangedListener = null;
        onLoadingStatusListener = null;
    }

    public void seekTo(long pos, SeekMode mode) {
        position = pos;
        if (onInfoListener != null) {
            onInfoListener.onInfo(new InfoBean(InfoCode.CurrentPosition, pos, null));
        }
    }

    /**
     * Always 0 in this stub, while the SDK reports the media's length once it is prepared.
     */
    public long getDuration() {
        return 0;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setMaxAccurateSeekDelta(int delta) {
        maxAccurateSeekDelta = delta;
    }

    public RotateMode getRotateMode() {
        return rotateMode;
    }

    public void setRotateMode(RotateMode rotateMode) {
        this.rotateMode = rotateMode;
    }

    public PlayerConfig getConfig() {
        return config;
    }

    public void setConfig(PlayerConfig config) {
        this.config = config;
    }

    public Surface getSurface() {
        return surface;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void surfaceChanged() {
    }

    public void setOnErrorListener(OnErrorListener l) {
        onErrorListener = l;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        onCompletionListener = l;
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void setOnInfoListener(OnInfoListener l) {
        onInfoListener = l;
    }

    public void setOnStateChangedListener(OnStateChangedListener l) {
        onStateChangedListener = l;
    }

    public void setOnLoadingStatusListener(OnLoadingStatusListener l) {
        onLoadingStatusListener = l;
    }
}

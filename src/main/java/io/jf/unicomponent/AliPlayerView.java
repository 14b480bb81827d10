/*
 * Wraps an AliPlayer instance in a uni-app component whose host view is a SurfaceView, so
 * JavaScript can load, control and watch a video stream. The constructor creates the player,
 * attaches listeners and sets up caching, and the surface callbacks later bind the player to the
 * view's drawing surface. Each JS method forwards directly to the player. Every player callback is
 * turned into one component event named "onEvent" whose detail carries an action name and a
 * payload. After destroy() the player field is null, so no JS method may run after the component
 * is destroyed.
 */
package io.jf.unicomponent;

import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.AliPlayerGlobalSettings;
import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.source.UrlSource;
import com.cicada.player.utils.Logger;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.util.HashMap;
import java.util.Map;

public class AliPlayerView extends UniComponent<SurfaceView> {

    private final String LOG_TAG = "PlayVideo--";

    private Vibrator mVibrator;

    private AliPlayer mAliPlayer;

    public AliPlayerView(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        // The player exists before initComponentHostView's surface callbacks can fire, since they
        // dereference mAliPlayer.
        mAliPlayer = AliPlayerFactory.createAliPlayer(this.getContext());
        initPlayerListener();
        initConfig();
    }

    private void initConfig() {
        PlayerConfig config = mAliPlayer.getConfig();
        config.mEnableLocalCache = true;
        mAliPlayer.setConfig(config);
        // Turns the local cache on twice: once in this player's own config and once in the global
        // settings, with a limit of 500000 and files kept under the app cache directory's "video"
        // folder.
        AliPlayerGlobalSettings.enableLocalCache(true,500000,getContext().getCacheDir().getPath() + "/video");
        // Sends the player library's own logging to the console at trace level, the most detailed
        // level.
        Logger.getInstance(getContext()).enableConsoleLog(true);
        Logger.getInstance(getContext()).setLogLevel(Logger.LogLevel.AF_LOG_LEVEL_TRACE);
    }

    private void initPlayerListener() {
        // Each listener role gets its own OnAVPListener. The instances hold no state, so they all
        // behave the same and report through onEvent.
        mAliPlayer.setOnInfoListener(new OnAVPListener());
        mAliPlayer.setOnErrorListener(new OnAVPListener());
        mAliPlayer.setOnPreparedListener(new OnAVPListener());
        mAliPlayer.setOnCompletionListener(new OnAVPListener());
        mAliPlayer.setOnLoadingStatusListener(new OnAVPListener());
        mAliPlayer.setOnStateChangedListener(new OnAVPListener());
    }

    /**
     * Wraps every report in the same shape, so JS reads event.detail.act and event.detail.data.
     * For example, a 40% loading progress fires {detail: {act: "onLoadingProgress", data: 40}}.
     */
    private void onEvent(String action,Object data) {
        Map<String, Object> detailObj = new HashMap<String, Object>();
        detailObj.put("act", action);
        detailObj.put("data", data);

        Map<String, Object> eventObj = new HashMap<String, Object>();
        eventObj.put("detail",detailObj);

        fireEvent("onEvent",eventObj);
    }

    @Override
    public void destroy() {
        // The player is stopped before it is released, and the field is cleared afterwards. Any
        // later call into this component would then hit a null player.
        mAliPlayer.stop();
        mAliPlayer.release();
        mAliPlayer = null;
        super.destroy();
    }

    @UniJSMethod(uiThread = false)
    public void getVersion(UniJSCallback callback){
        callback.invoke("1.0.1");
    }

    @UniJSMethod(uiThread = false)
    public boolean isLoop() {
        return mAliPlayer.isLoop();
    }

    @UniJSMethod(uiThread = false)
    public void log(String msg) {
        Log.i(LOG_TAG, "log--" + msg);
    }

    @UniJSMethod(uiThread = false)
    public void pause() {
        mAliPlayer.pause();
    }

    @UniJSMethod(uiThread = false)
    public void playWithUrl(String url) {
        UrlSource urlSource = new UrlSource();
        urlSource.setUri(url);
        mAliPlayer.setDataSource(urlSource);
        mAliPlayer.prepare();
        Log.i(LOG_TAG, "play--" + url);
    }

    @UniJSMethod(uiThread = false)
    public void prepare() {
        mAliPlayer.prepare();
    }

    @UniJSMethod(uiThread = false)
    public void release() {
        mAliPlayer.release();
    }

    //旋转
    @UniJSMethod(uiThread = false)
    public void rotate() {
        // Steps the rotation a quarter turn clockwise: 0 to 90, 90 to 180, 180 to 270, then 270
        // wraps to 0. Any other mode is written back unchanged.
        IPlayer.RotateMode rotateMode = mAliPlayer.getRotateMode();
        if (rotateMode == IPlayer.RotateMode.ROTATE_0) {
            rotateMode = IPlayer.RotateMode.ROTATE_90;
        } else if (rotateMode == IPlayer.RotateMode.ROTATE_90) {
            rotateMode = IPlayer.RotateMode.ROTATE_180;
        } else if (rotateMode == IPlayer.RotateMode.ROTATE_180) {
            rotateMode = IPlayer.RotateMode.ROTATE_270;
        } else if (rotateMode == IPlayer.RotateMode.ROTATE_270) {
            rotateMode = IPlayer.RotateMode.ROTATE_0;
        }
        mAliPlayer.setRotateMode(rotateMode);
    }

    @UniJSMethod(uiThread = false)
    public void seekTo(long pos){
        // Accurate mode seeks to the exact position passed in, rather than to a nearby keyframe.
        mAliPlayer.seekTo(pos, IPlayer.SeekMode.Accurate);
    }

    @UniJSMethod(uiThread = false)
    public void setLoop(boolean isLoop) {
        mAliPlayer.setLoop(isLoop);
        log("setLoop--" + isLoop);
    }

    @UniJSMethod(uiThread = false)
    public void setSpeed(float speed) {
        mAliPlayer.setSpeed(speed);
    }

    @UniJSMethod(uiThread = false)
    public void setUrl(String playUrl) {
        UrlSource urlSource = new UrlSource();
        urlSource.setUri(playUrl);
        mAliPlayer.setDataSource(urlSource);
        Log.i(LOG_TAG, "setUrl:" + playUrl);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @UniJSMethod(uiThread = false)
    public void start() {
        mAliPlayer.start();
    }

    @UniJSMethod(uiThread = false)
    public void stop() {
        mAliPlayer.stop();
    }

    @UniJSMethod(uiThread = false)
    public void vibrate() {
        if (mVibrator == null) {
            mVibrator = (Vibrator) this.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
        mVibrator.vibrate(150);
    }

    @Override
    protected SurfaceView initComponentHostView(@NonNull Context context) {
        SurfaceView surfaceView = new SurfaceView(context);
        // The player draws only while it holds a live surface. It gets the surface when the
        // surface is created, is told when its size changes, and drops it when it is destroyed so
        // that it never renders into a dead surface.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mAliPlayer.setSurface(holder.getSurface());
            }
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                mAliPlayer.surfaceChanged();
            }
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mAliPlayer.setSurface(null);
            }
        });
        return surfaceView;
    }

    private class OnAVPListener implements IPlayer.OnErrorListener,
            IPlayer.OnCompletionListener,
            IPlayer.OnPreparedListener,
            IPlayer.OnInfoListener,
            IPlayer.OnStateChangedListener,
            IPlayer.OnLoadingStatusListener {
        @Override
        public void onCompletion() {
            // 播放完成
            Log.i(LOG_TAG, "onCompletion");
            // The player is stopped on completion before JS is told, so a finished stream rests in
            // the stopped state.
            mAliPlayer.stop();
            onEvent("completion",null);
        }

        @Override
        public void onError(ErrorInfo errorInfo) {
            Log.e(LOG_TAG, errorInfo.getMsg());
            // An error stops playback, then the numeric code and message go to JS under the act
            // "error".
            mAliPlayer.stop();
            Map<String, Object> ret = new HashMap<String, Object>();
            ret.put("code", errorInfo.getCode());
            ret.put("msg", errorInfo.getMsg());
            onEvent("error",ret);
        }

        @Override
        public void onInfo(InfoBean info) {
            // Position ticks become "duration" events that carry the total length and the current
            // position. Buffer ticks become "buffered" events. Cache errors are only logged, and
            // every other info code is dropped.
            if(InfoCode.CurrentPosition == info.getCode()) {
                Map<String, Object> ret = new HashMap<String, Object>();
                ret.put("duration", mAliPlayer.getDuration());
                ret.put("current", info.getExtraValue());
                onEvent("duration",ret);
                Log.i(LOG_TAG, "onInfo:" + mAliPlayer.getDuration() +  "--" + info.getCode() + "--" + info.getExtraValue());
            } else if(InfoCode.BufferedPosition == info.getCode()) {
                Map<String, Object> ret = new HashMap<String, Object>();
                ret.put("duration", mAliPlayer.getDuration());
                ret.put("buffered", info.getExtraValue());
                onEvent("buffered",ret);
            } else if (info.getCode() == InfoCode.CacheError) {
                Log.e(LOG_TAG, info.getExtraMsg());
            }
        }

        @Override
        public void onLoadingBegin() {
            // 开始缓冲。
            onEvent("onLoadingBegin",0);
            Log.i(LOG_TAG, "onLoadingBegin");
        }

        @Override
        public void onLoadingEnd() {
            // 缓冲完成。
            onEvent("onLoadingEnd",0);
            Log.i(LOG_TAG, "onLoadingEnd");
        }

        @Override
        public void onLoadingProgress(int percent, float netSpeed) {
            // 缓冲百分比
            onEvent("onLoadingProgress",percent);
            Log.i(LOG_TAG, "onLoadingProgress");
        }

        @Override
        public void onPrepared() {
            Log.i(LOG_TAG, "onPrepared");
            // Each prepared stream is rewound to position 0 before JS hears "prepared".
            seekTo(0);
            onEvent("prepared",null);
        }

        @Override
        public void onStateChanged(int newState) {
            // 播发器状态改变事件
            Log.i(LOG_TAG, "onStateChanged:" + newState);
            // Passes the player's raw integer state straight through as the event data.
            onEvent("state",newState);
        }
    }

}

/*
 * Plays audio or video with Android's MediaPlayer behind a uni-app module and mirrors playback
 * into a media session service, which can drive a system notification. initPlayer must run first.
 * It creates the shared static player and starts a one-second poller that reports position and
 * corrects the playing or paused state. notifyPlay connects a MediaBrowserCompat to
 * MediaPlaybackService; once connected, state, duration, position and info are forwarded to it as
 * session commands, and session events come back through MediaPlayCallBack. Every state change
 * goes through stateChanged, which updates mPlayerState and notifies both JS and the service.
 */
package io.jf.uniplugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationManagerCompat;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.player.source.VidAuth;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;
import io.jf.service.MediaPlaybackService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MediaPlayModule extends UniModule {

    private final String LOG_TAG = "MediaPlayModule--";

    /**
     * Static, so every instance of this module shares one player. initPlayer releases the old one
     * before it replaces it.
     */
    private static MediaPlayer mediaPlayer;

    private Timer timer;

    private Vibrator mVibrator;

    private MediaBrowserCompat mediaBrowser;

    private MediaControllerCompat mediaController;

    private JSONObject playInfo;

    /**
     * One callback instance is kept so that it can be unregistered from an old controller before
     * it is registered on a new one.
     */
    private final MediaPlayCallBack mediaPlayCallBack = new MediaPlayCallBack();

    //播放器状态  0正在加载中 1加载完成 2资源已经准备好 3播放中 4播放暂停 5播放停止 6播放结束 7播放出错
    private int mPlayerState = 0;

    /**
     * Builds a VidAuth from a video id and play credential, with the region fixed to
     * "cn-shanghai".
     */
    private VidAuth getVidAuth(String vid, String playAuth) {
        VidAuth vidAuth = new VidAuth();
        vidAuth.setVid(vid);
        vidAuth.setRegion("cn-shanghai");
        vidAuth.setPlayAuth(playAuth);
        return vidAuth;
    }

    private void initPlayerListener() {
        mediaPlayer.setOnInfoListener(new OnAVPListener());
        mediaPlayer.setOnErrorListener(new OnAVPListener());
        mediaPlayer.setOnPreparedListener(new OnAVPListener());
        mediaPlayer.setOnCompletionListener(new OnAVPListener());
        mediaPlayer.setOnBufferingUpdateListener(new OnAVPListener());
        mediaPlayer.setOnSeekCompleteListener(new OnAVPListener());
    }

    private void initTimer() {
        // Cancels any earlier poller, so repeated initPlayer calls leave only one timer running.
        if(timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        TimerTask task = new TimerTask()  {
            @Override
            public void run() {
                try{
                    // Ignores loading, finished and error states so the poller never overwrites
                    // them; of the others only playing turns to paused when playback halts.
                    if(mPlayerState<2 || mPlayerState>=6) return;
                    if(mediaPlayer.isPlaying()) {
                        currentChange();
                        if(mPlayerState!=3) stateChanged(3);
                    }else if(mPlayerState==3) {
                        stateChanged(4);
                    }
                }catch (IllegalStateException e) {
                    // A player in an illegal state is rebuilt from scratch. This releases it,
                    // creates a new one and replaces this very timer.
                    initPlayer(null);
                }
            }
        };
        // First run after one second, then every second, on the Timer's own background thread.
        timer.schedule(task,1000,1000);
    }

    private void mediaPlayerStart() {
        mediaPlayer.start();
        stateChanged(3);
    }

    private void sendPlayServiceCommand(String action,Bundle param) {
        // Commands sent before the controller connects are dropped. setInfo's value is kept and
        // resent on connect, but the other commands are not.
        if(mediaController == null) return;
        mediaController.sendCommand(action,param,null);
    }

    public void currentChange(){
        Map<String, Object> ret = new HashMap<String, Object>();
        // Both values are in milliseconds. JS receives them as "aliPayerDurationEvent", and the
        // service receives only the current position.
        ret.put("duration", mediaPlayer.getDuration());
        ret.put("current", mediaPlayer.getCurrentPosition());
        mUniSDKInstance.fireGlobalEventCallback("aliPayerDurationEvent", ret);
        Bundle param = new Bundle();
        param.putLong("current",mediaPlayer.getCurrentPosition());
        sendPlayServiceCommand("current",param);
    }

    public void fireAliPayerEvent(String act,Object data) {
        Map<String, Object> ret = new HashMap<String, Object>();
        // The key "code" holds the action name and "msg" holds the payload, for example {code:
        // "state", msg: 3}.
        ret.put("code",act);
        ret.put("msg",data);
        mUniSDKInstance.fireGlobalEventCallback("aliPayerEvent", ret);
    }

    @UniJSMethod(uiThread = false)
    public void initPlayer(JSONObject info) {
        if(mediaPlayer != null) {
            mediaPlayer.release();
        }
        // If notifications are off, the system notification settings screen for this app is
        // opened, since the session notification needs them.
        if(!NotificationManagerCompat.from(mUniSDKInstance.getContext()).areNotificationsEnabled()){
            openNotificationSettingsForApp();
        }
        mediaPlayer = new MediaPlayer();
        initPlayerListener();
        initTimer();
    }

    @UniJSMethod(uiThread = false)
    public boolean isLoop() {
        return mediaPlayer.isLooping();
    }

    @UniJSMethod(uiThread = false)
    public void log(String msg) {
        Log.i(LOG_TAG, "log--" + msg);
    }

    @UniJSMethod(uiThread = false)
    public void notifyPlay() {
        if(mediaBrowser == null) {
            // The browser is created once and reused. Later calls only try to connect again.
            mediaBrowser = new MediaBrowserCompat(
                    mUniSDKInstance.getContext(),
                    new ComponentName(mUniSDKInstance.getContext(),MediaPlaybackService.class),
                    new MediaBrowserCompat.ConnectionCallback(){
                        @Override
                        public void onConnected() {
                            super.onConnected();
                            MediaSessionCompat.Token token = mediaBrowser.getSessionToken();
                            try {
                                if(mediaController != null) {
                                    // Detaches the callback from a previous controller so that
                                    // events are not delivered twice after a reconnect.
                                    mediaController.unregisterCallback(mediaPlayCallBack);
                                }
                                mediaController = new MediaControllerCompat(mUniSDKInstance.getContext(), token);
                                mediaController.registerCallback(mediaPlayCallBack);
                                // Resends the last info given to setInfo, because any command sent
                                // before the connection existed was dropped.
                                setInfo(playInfo);
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },null);
        }
        try {
            mediaBrowser.connect();
        } catch (IllegalStateException e) {
            // Already connected or connecting: that connection is kept.
        }
    }

    @UniJSMethod(uiThread = false)
    public void notifyPlayClose() {
        Log.i(LOG_TAG,"notifyPlayClose");
        if(mediaBrowser != null){
            mediaBrowser.disconnect();
        }
    }

    @Override
    public void onActivityCreate() {
        super.onActivityCreate();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void openNotificationSettingsForApp(){
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra("app_package", this.mUniSDKInstance.getContext().getPackageName());
        intent.putExtra("app_uid", this.mUniSDKInstance.getContext().getApplicationInfo().uid);
        // The package is passed under both the plain "app_package"/"app_uid" extras and
        // Settings.EXTRA_APP_PACKAGE, so the settings screen can find the app under either form.
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, this.mUniSDKInstance.getContext().getPackageName());
        this.mUniSDKInstance.getContext().startActivity(intent);
    }

    @UniJSMethod(uiThread = false)
    public void pause() {
        // Ignored while the source is still loading (state below 2).
        if(mPlayerState<2) return;
        mediaPlayer.pause();
        stateChanged(4);
    }

    @UniJSMethod(uiThread = false)
    public void play(String vid,String auth) {
        Log.i("aliPayer--","play");
    }

    @UniJSMethod(uiThread = false)
    public void playUrlWithHeader(String url,Map<String,String> header) {
        try {
            // State 0 is set before reset, so the poller skips the player while it is reset and
            // prepared. prepareAsync then ends in onPrepared, which starts playback.
            mPlayerState = 0;
            // reset returns a used player to its idle state, where setDataSource is allowed again.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(mUniSDKInstance.getContext(), Uri.parse(url),header);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // IOException is checked, so it is rethrown unchecked to fit the JS method signature.
            throw new RuntimeException(e);
        }
        Log.i("aliPayer--","play");
    }

    @UniJSMethod(uiThread = false)
    public void playWithUrl(String url) {
        try {
            // Same sequence as playUrlWithHeader, but with a plain path or URL and no request
            // headers.
            mPlayerState = 0;
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Log.i("aliPayer--","play");
    }

    @UniJSMethod(uiThread = false)
    public void prepare() {
        mediaPlayer.prepareAsync();
    }

    @UniJSMethod(uiThread = false)
    public void release() {
        // The poller is cancelled as well, so it stops polling the released player.
        mediaPlayer.release();
        if(timer != null){
            timer.cancel();
        }
    }

    @UniJSMethod(uiThread = false)
    public void seekTo(long pos){
        // Narrows the millisecond position to int for MediaPlayer. When the seek ends,
        // onSeekComplete reports the new position.
        mediaPlayer.seekTo((int)pos);
    }

    @UniJSMethod(uiThread = false)
    public void setInfo(JSONObject info) {
        // The info is stored so that notifyPlay's onConnected can resend it. It is passed as a
        // Serializable to the service.
        playInfo = info;
        Bundle param = new Bundle();
        param.putSerializable("info",info);
        sendPlayServiceCommand("setInfo",param);
    }

    @UniJSMethod(uiThread = false)
    public void setLoop(boolean isLoop) {
        mediaPlayer.setLooping(isLoop);
        log("setLoop--" + isLoop);
    }

    @UniJSMethod(uiThread = false)
    public void setSpeed(float speed) {
        // Playback speed needs API 23 (M). On older devices the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @UniJSMethod(uiThread = false)
    public void start() {
        if(mPlayerState<2) return;
        mediaPlayerStart();
        // After starting, the service is asked to show its notification.
        sendPlayServiceCommand("notification",null);
    }

    public void stateChanged(int playerState) {
        // The single place where the state changes. It reports the state to JS as "state" and to
        // the service as "stateChanged".
        this.mPlayerState = playerState;
        Log.i(LOG_TAG, "onStateChanged:" + playerState);
        fireAliPayerEvent("state",playerState);
        Bundle param = new Bundle();
        param.putInt("state",playerState);
        sendPlayServiceCommand("stateChanged",param);
    }

    @UniJSMethod(uiThread = false)
    public void stop() {
        mediaPlayer.stop();
        // From state 5, a session "play" event re-prepares the player instead of calling start
        // directly.
        stateChanged(5);
    }

    @UniJSMethod(uiThread = false)
    public void vibrate() {
        if (mVibrator == null) {
            mVibrator = (Vibrator) this.mUniSDKInstance.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
        mVibrator.vibrate(150);
    }

    private class OnAVPListener implements MediaPlayer.OnErrorListener,
            MediaPlayer.OnCompletionListener,
            MediaPlayer.OnPreparedListener,
            MediaPlayer.OnInfoListener,
            MediaPlayer.OnSeekCompleteListener,
            MediaPlayer.OnBufferingUpdateListener{
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // 播放完成
            Log.i(LOG_TAG, "onCompletion");
            fireAliPayerEvent("completion",null);
            // State 6 keeps the poller quiet until a new source is loaded.
            stateChanged(6);
        }

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            Log.i(LOG_TAG, "onError:" + what + ":" + extra);
            Map<String, Object> ret = new HashMap<String, Object>();
            ret.put("code", what);
            ret.put("msg", extra);
            fireAliPayerEvent("error",ret);
            stateChanged(7);
            // Returning true marks the error as handled, which keeps MediaPlayer from also calling
            // onCompletion.
            return true;
        }

        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
            Log.i(LOG_TAG,"info:" + what + ",extra:" + extra);
            // Returning false leaves the info as not handled. It is only logged.
            return false;
        }

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            Log.i(LOG_TAG, "onPrepared");
            Bundle param = new Bundle();
            param.putLong("duration",mediaPlayer.getDuration());
            // The service gets the total length first. Then playback starts and the state becomes
            // 3.
            sendPlayServiceCommand("duration",param);
            mediaPlayerStart();
        }

        @Override
        public void onSeekComplete(MediaPlayer mediaPlayer) {
            currentChange();
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
            // Buffer progress arrives as a percentage of the total length and is turned into
            // milliseconds. For example, 50% of a 200000 ms track gives buffered = 100000.
            if(mPlayerState==3 || mPlayerState==4) {
                Map<String, Object> ret = new HashMap<String, Object>();
                ret.put("duration", mediaPlayer.getDuration());
                ret.put("buffered", mediaPlayer.getDuration() * i / 100);
                mUniSDKInstance.fireGlobalEventCallback("aliPayerBufferedEvent", ret);
            }
        }
    }

    private class MediaPlayCallBack extends MediaControllerCompat.Callback  {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            super.onMetadataChanged(metadata);
            Log.i(LOG_TAG,"MediaPlayCallBack-onMetadataChanged");
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            Log.i(LOG_TAG,"MediaPlayCallBack-onPlaybackStateChanged");
            // A pause from the session pauses the player only while it is playing.
            if(state.getState() == PlaybackStateCompat.STATE_PAUSED && mPlayerState == 3) {
                mediaPlayer.pause();
                stateChanged(4);
            }
        }

        @Override
        public void onSessionEvent(String event, Bundle extras) {
            super.onSessionEvent(event, extras);
            Log.i(LOG_TAG,"onSessionEvent--" + event);
            switch (event){
                case "play" :
                    // Playing, paused or completed it resumes; stopped it prepares synchronously,
                    // which blocks the callback thread until ready, and onPrepared starts it.
                    // Loading or failed, there is nothing to start.
                    if(mPlayerState == 3 || mPlayerState == 4 || mPlayerState == 6) {
                        mediaPlayerStart();
                    }else if(mPlayerState == 5) {
                        try {
                            mediaPlayer.prepare();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    break;
                case "skipToPrevious" :
                    fireAliPayerEvent("prev",null);
                    break;
                case "skipToNext" :
                    fireAliPayerEvent("next",null);
                    break;
                case "closePlay" :
                    if(mediaPlayer != null){
                        mediaPlayer.release();
                    }
                    break;
                case "seekTo" :
                    // Reads the target position from the event extras. getLong gives 0 when the
                    // extras lack "pos".
                    long pos = extras.getLong("pos");
                    seekTo(pos);
                    break;
                case "collect" :
                    fireAliPayerEvent("collect",null);
                    break;
            }
        }
    }

}

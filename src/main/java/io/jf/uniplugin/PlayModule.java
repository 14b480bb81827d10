/*
 * Bridges JavaScript calls to a single AliPlayer video player and mirrors its playback into a
 * media session service. initPlayer creates the shared player and attaches listeners that turn
 * player callbacks into global JS events (aliPayerEvent, aliPayerDurationEvent,
 * aliPayerBufferedEvent) and into custom commands for MediaPlaybackService. notifyPlay connects a
 * MediaBrowserCompat to that service; once connected, a MediaControllerCompat carries commands out
 * and MediaPlayCallBack brings session events back, such as play, seek or skip, which either drive
 * the player or are re-fired to JS. The last player state and play info are kept in fields so both
 * sides stay in step.
 */
package io.jf.uniplugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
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
import android.view.WindowManager;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationManagerCompat;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.source.UrlSource;
import com.aliyun.player.source.VidAuth;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;
import io.jf.service.MediaPlaybackService;

import java.util.HashMap;
import java.util.Map;

public class PlayModule extends UniModule {

    private final String LOG_TAG = "PlayModule--";
    /**
     * Static, so every module instance drives the same player; initPlayer replaces it, and the
     * player methods below use it directly, so initPlayer must run before them.
     */
    private static AliPlayer mAliPlayer;
    /**
     * Last value given to setInfo, kept so it can be sent again once the media controller
     * connects.
     */
    private JSONObject playInfo;
    private MediaControllerCompat mediaController;
    private MediaBrowserCompat mediaBrowser;
    /**
     * Last state code reported by onStateChanged, starting at 0; MediaPlayCallBack reads it to
     * choose between pause, start and prepare.
     */
    private int mPlayerState = 0;
    private Vibrator mVibrator;
    /**
     * One shared callback instance, so the same object can be unregistered from an old controller
     * before it is registered on a new one.
     */
    private final MediaPlayCallBack mediaPlayCallBack = new MediaPlayCallBack();

    /**
     * Wraps a video ID and its play auth token into the VidAuth source used by play; the region is
     * fixed here, not taken from the caller.
     */
    private VidAuth getVidAuth(String vid, String playAuth) {
        VidAuth vidAuth = new VidAuth();
// 点播ID。
        vidAuth.setVid(vid);
// 地域ID。
        vidAuth.setRegion("cn-shanghai");
        vidAuth.setPlayAuth(playAuth);
        return vidAuth;
    }

    /**
     * Turns AliPlayer callbacks into both JS events and media session commands, so the page and
     * the playback service see the same progress and state.
     */
    private class OnAVPListener implements IPlayer.OnErrorListener, IPlayer.OnCompletionListener, IPlayer.OnPreparedListener, IPlayer.OnInfoListener, IPlayer.OnStateChangedListener {

        @Override
        public void onCompletion() {
            Log.i(LOG_TAG, "onCompletion");
            fireAliPayerEvent("completion", null);
        }

        @Override
        public void onError(ErrorInfo info) {
            // The player is stopped before the error is reported, so JS receives code and msg
            // under the "error" code only after playback has halted.
            Log.i(LOG_TAG, "onError--" + info.getMsg());
            mAliPlayer.stop();
            Map<String, Object> map = new HashMap<>();
            map.put("code", info.getCode());
            map.put("msg", info.getMsg());
            fireAliPayerEvent("error", map);
        }

        @Override
        public void onInfo(InfoBean infoBean) {
            // Position ticks go two ways: to JS with the total duration, and to the service as a
            // "current" command. With duration 120000 and extra value 30000, JS gets
            // {duration:120000, current:30000} and the service gets current=30000.
            if (InfoCode.CurrentPosition == infoBean.getCode()) {//当前播放事件
                Log.i(LOG_TAG, "onInfo:" + mAliPlayer.getDuration() + "--" + infoBean.getCode() + "--" + infoBean.getExtraValue());
                Map<String, Object> map = new HashMap<>();
                map.put("duration", mAliPlayer.getDuration());
                map.put("current", infoBean.getExtraValue());
                mUniSDKInstance.fireGlobalEventCallback("aliPayerDurationEvent", map);
                Bundle bundle=new Bundle();
                bundle.putLong("current",infoBean.getExtraValue());
                sendPlayServiceCommand("current",bundle);
            }else if(InfoCode.BufferedPosition==infoBean.getCode()){//当前缓冲事件
                // Buffer progress goes only to JS, not to the service.
                Map<String, Object> map = new HashMap<>();
                map.put("duration", mAliPlayer.getDuration());
                map.put("buffered", infoBean.getExtraValue());
                mUniSDKInstance.fireGlobalEventCallback("aliPayerBufferedEvent", map);
            }
        }

        @Override
        public void onPrepared() {
            Log.i(LOG_TAG, "onPrepared");
            // Playback starts as soon as preparing finishes, so play, playWithUrl and prepare
            // begin playing without a separate start call; the duration is then sent to the
            // service.
            mAliPlayer.start();
            Bundle bundle=new Bundle();
            bundle.putLong("duration",mAliPlayer.getDuration());
            sendPlayServiceCommand("duration",bundle);
        }

        @Override
        public void onStateChanged(int i) {
            // Stored before the events fire, so a session event arriving afterwards sees the new
            // state.
            mPlayerState = i;
/**
 * 播放器各种状态：
 * idle:空闲状态、stop:停止、prepared:准备完成
 * started:播放中、paused:暂停、complete 播放完成
 */
            Log.i(LOG_TAG, "onStateChanged:" + i);
            fireAliPayerEvent("state", i);
            Bundle bundle=new Bundle();
            bundle.putInt("state",i);
            sendPlayServiceCommand("stateChanged",bundle);
        }
    }

    /**
     * A separate listener object is registered for each callback kind; they share no fields of
     * their own and all write to the outer module.
     */
    private void initPlayerListener() {
        mAliPlayer.setOnInfoListener(new OnAVPListener());
        mAliPlayer.setOnErrorListener(new OnAVPListener());
        mAliPlayer.setOnPreparedListener(new OnAVPListener());
        mAliPlayer.setOnCompletionListener(new OnAVPListener());
        mAliPlayer.setOnStateChangedListener(new OnAVPListener());
    }

    /**
     * Commands are dropped until notifyPlay has connected a controller; no result receiver is
     * passed, so no reply comes back.
     */
    private void sendPlayServiceCommand(String action,Bundle data){
        if(mediaController==null){
            return;
        }
        mediaController.sendCommand(action,data,null);
    }

    /**
     * All general player events share one global event name; the code tells them apart. For
     * example, fireAliPayerEvent("state", 3) sends {code:"state", msg:3}.
     */
    public void fireAliPayerEvent(String code, Object msg) {
        Map<String, Object> map = new HashMap<>();
        map.put("code", code);
        map.put("msg", msg);
        mUniSDKInstance.fireGlobalEventCallback("aliPayerEvent", map);
    }

    @UniJSMethod(uiThread = false)
    public void initPlayer(JSONObject options) {
        // Any earlier player is released before the static field is overwritten, so at most one
        // player is kept.
        if (mAliPlayer != null) {
            mAliPlayer.release();
        }

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mUniSDKInstance.getContext());
        notificationManagerCompat.areNotificationsEnabled();
        // Built from the application context, so the player does not hold on to the activity.
        mAliPlayer = AliPlayerFactory.createAliPlayer(mUniSDKInstance.getContext().getApplicationContext());
        initPlayerListener();
        mAliPlayer.setMaxAccurateSeekDelta(1000);
        //  避免截屏
        ((Activity) mUniSDKInstance.getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @UniJSMethod(uiThread = false)
    public boolean isLoop() {
        return mAliPlayer.isLoop();
    }

    @UniJSMethod(uiThread = false)
    public void log(String log) {
        Log.i(LOG_TAG, "log--" + log);
    }

    @UniJSMethod(uiThread = false)
    public void notifyPlay() {
        if (mediaBrowser == null) {
            // The browser is made once and reused; later calls only reconnect it.
            mediaBrowser = new MediaBrowserCompat(
                    mUniSDKInstance.getContext(),
                    new ComponentName(mUniSDKInstance.getContext(), MediaPlaybackService.class),
                    new MediaBrowserCompat.ConnectionCallback() {
                        @Override
                        public void onConnected() {
                            super.onConnected();
                            // The session token exists only after the connection, which is why the
                            // controller is built inside onConnected.
                            MediaSessionCompat.Token token = mediaBrowser.getSessionToken();
                            try {
                                if (mediaController != null) {
                                    mediaController.unregisterCallback(mediaPlayCallBack);
                                }
                                mediaController = new MediaControllerCompat(mUniSDKInstance.getContext(), token);
                                mediaController.registerCallback(mediaPlayCallBack);
                                // Replays the last info passed to setInfo, because setInfo calls
                                // made before the controller existed were dropped by
                                // sendPlayServiceCommand.
                                setInfo(playInfo);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, null
            );
        }
        try {
            mediaBrowser.connect();
        } catch (IllegalStateException e) {
            // Already connected or connecting: that connection is kept.
        }
    }

    @UniJSMethod(uiThread = false)
    public void notifyPlayClose() {
        Log.i(LOG_TAG, "notifyPlayClose");
        // The browser is kept, so a later notifyPlay reconnects the same instance.
        if (mediaBrowser != null) {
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

    public void openNotificationSettingsForApp() {
        // Older settings screens read the app_package and app_uid extras, newer ones read
        // EXTRA_APP_PACKAGE, so all three are set.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra("app_package", mUniSDKInstance.getContext().getPackageName());
        intent.putExtra("app_uid", mUniSDKInstance.getContext().getApplicationInfo().uid);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, mUniSDKInstance.getContext().getPackageName());
        mUniSDKInstance.getContext().startActivity(intent);
    }

    @UniJSMethod(uiThread = false)
    public void pause() {
        mAliPlayer.pause();
    }

    @UniJSMethod(uiThread = false)
    public void play(String vid, String authInfo) {
        // Replaces any current source; playback starts on its own once onPrepared fires.
        VidAuth vidAuth = getVidAuth(vid, authInfo);

        mAliPlayer.setDataSource(vidAuth);
        mAliPlayer.prepare();
        Log.i("aliPayer--", "play");
    }

    @UniJSMethod(uiThread = false)
    public void playWithUrl(String url) {
        // Same flow as play, but the source is a plain URL instead of a video ID with auth.
        UrlSource urlSource = new UrlSource();
        urlSource.setUri(url);
        mAliPlayer.setDataSource(urlSource);
        mAliPlayer.prepare();
        Log.i("aliPayer--", "play");
    }

    @UniJSMethod(uiThread = false)
    public void prepare() {
        mAliPlayer.prepare();
    }

    @UniJSMethod(uiThread = false)
    public void release() {
        mAliPlayer.release();
    }

    @UniJSMethod(uiThread = false)
    public void seekTo(long position) {
        // Accurate mode seeks to the exact position instead of the nearest key frame; the accurate
        // seek delta is set in initPlayer.
        mAliPlayer.seekTo(position, IPlayer.SeekMode.Accurate);
    }

    @UniJSMethod(uiThread = false)
    public void setInfo(JSONObject info) {
        playInfo = info;
        Bundle bundle =new Bundle();
        // The JSON object is put into the bundle as a Serializable so the service can read it back
        // under "info".
        bundle.putSerializable("info",info);
        sendPlayServiceCommand("setInfo",bundle);
    }

    @UniJSMethod(uiThread = false)
    public void setLoop(boolean loop) {
        mAliPlayer.setLoop(loop);
        log("setLoop--" + loop);
    }

    @UniJSMethod(uiThread = false)
    public void setSpeed(float speed) {
        mAliPlayer.setSpeed(speed);
    }

    @UniJSMethod(uiThread = false)
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void start() {
        // After starting, the service is told to show its notification; no data is sent with that
        // command.
        mAliPlayer.start();
        sendPlayServiceCommand("notification",null);
    }

    @UniJSMethod(uiThread = false)
    public void stop() {
        mAliPlayer.stop();
    }

    @UniJSMethod(uiThread = false)
    public void vibrate() {
        // The Vibrator is looked up once and cached for later calls.
        if(mVibrator==null){
            mVibrator=(Vibrator)mUniSDKInstance.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
        mVibrator.vibrate(150);//单次震动150毫秒
    }

    /**
     * Receives events from the playback service through the media controller and maps them onto
     * the player or onto JS events.
     */
    private class MediaPlayCallBack extends MediaControllerCompat.Callback {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            super.onMetadataChanged(metadata);
            Log.i(LOG_TAG, "MediaPlayCallBack-onMetadataChanged");
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            Log.i(LOG_TAG, "MediaPlayCallBack-onPlaybackStateChanged");
            // 3: 播放中
            if(state.getState()==PlaybackStateCompat.STATE_PAUSED&& mPlayerState==3){
                mAliPlayer.pause();
            }
        }

        @Override
        public void onSessionEvent(String event, Bundle extras) {
            super.onSessionEvent(event, extras);
            Log.i(LOG_TAG, "onSessionEvent--" + event);
            switch (event) {
                case "play":
                    // 4: 暂停, 5: 停止
                    if (mPlayerState == 4 || mPlayerState == 5) {
                        mAliPlayer.start();
                    } else {
                        mAliPlayer.prepare();
                    }
                    break;
                case "closePlay":
                    if (mAliPlayer != null) {
                        // This releases the player but leaves it in mAliPlayer, so initPlayer is
                        // needed before it can play again.
                        mAliPlayer.release();
                    }
                    break;
                case "skipToPrevious":
                    // Skip requests are not handled here; they are passed to JS, which picks the
                    // next or previous item.
                    fireAliPayerEvent("prev",null);
                    break;
                case "skipToNext":
                    fireAliPayerEvent("next",null);
                    break;
                case "seekTo":
                    // If extras have no "pos" entry, getLong returns 0 and the player seeks to the
                    // start.
                    long pos=extras.getLong("pos");
                    seekTo(pos);
                    break;
                case "collect":
                    // Passed to JS as a "collect" event with no payload.
                    fireAliPayerEvent("collect",null);
                    break;
            }
        }
    }

}

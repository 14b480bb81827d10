/*
 * Runs a media-browser service that owns a MediaSessionCompat and keeps a foreground media-style
 * notification in step with it, while playing no audio itself. A client pushes state through
 * custom session commands ("stateChanged", "current", "duration", "setInfo", "notification");
 * these update the shared stateBuilder and metadataBuilder, publish the result to the session and,
 * for some commands, repost the notification. Notification buttons and hardware media buttons
 * arrive through onStartCommand, are routed by MediaButtonReceiver to the session callback, and
 * most are relayed back to the client as session events. onCreate must run first, because every
 * other path reads the session and builders it creates.
 */
package io.jf.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uni.dcloud.io.uniplugin_module.R;

public class MediaPlaybackService extends MediaBrowserServiceCompat {

    /**
     * Created in onCreate and released in onDestroy; every method and callback reads it.
     */
    private MediaSessionCompat mediaSession;
    /**
     * Reused for every state change, so each build keeps the five actions set in onCreate and
     * changes only state, position and speed.
     */
    private PlaybackStateCompat.Builder stateBuilder;
    /**
     * Keys accumulate across commands: a "duration" command keeps the title and collect fields
     * stored by an earlier "setInfo".
     */
    private MediaMetadataCompat.Builder metadataBuilder;
    private static final String MY_EMPTY_MEDIA_ROOT_ID = "empty_root_id";
    private static final String MY_MEDIA_ROOT_ID = "media_root_id";
    private final String LOG_TAG = "MediaPlaybackService";
    private Context context;
    public static final int NOTIFY_ID = 126;
    private NotificationCompat.Builder mBuilder;
    /**
     * Starts as the player logo from notificationInit and is replaced by a downloaded cover.
     */
    private Bitmap notifyLargeIcon;
    /**
     * URL of the most recent cover request; read and written under the service's monitor so older
     * downloads can tell they are stale.
     */
    private String notifyLargeIconUrl;

    /**
     * Builds the notification from whatever metadata and playback state the session currently
     * holds, so it needs both published first. Actions are added in the order collect (0),
     * previous (1), play or pause (2), next (3), which is why the compact view shows indices 1, 2
     * and 3.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        //获取会话token中的媒体控制器
        MediaControllerCompat controller = mediaSession.getController();
        MediaMetadataCompat metadata = controller.getMetadata();
        PlaybackStateCompat playbackState = controller.getPlaybackState();
        Intent intentCollect = new Intent();
        intentCollect.setAction("media-play-collect");
        //默认配置的RichNotification通知栏样式
        mBuilder = new NotificationCompat.Builder(this, "channelId");
        Class clazz = null;
        try {
            clazz = Class.forName("io.dcloud.PandoraEntryActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        mBuilder
                .setContentTitle(metadata.getString("customer-title"))
                .setContentText(metadata.getString("customer-num"))
                .setLargeIcon(notifyLargeIcon)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, clazz), PendingIntent.FLAG_UPDATE_CURRENT))
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.player_logo)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
                .addAction(new NotificationCompat.Action(
                        "1".equals(metadata.getString("customer-collect")) ? R.drawable.collect2 : R.drawable.collect1, "collect",
                        PendingIntent.getBroadcast(this, 0, intentCollect, 0)))
                .addAction(new NotificationCompat.Action(R.drawable.pre, "pre",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)));

        // Pause is offered only while playing; any other state, including stopped, offers start
        // instead.
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING)
            mBuilder.addAction(
                    new NotificationCompat.Action(R.drawable.pause, "pause",
                            MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PAUSE)));
        else
            mBuilder.addAction(
                    new NotificationCompat.Action(R.drawable.start, "start",
                            MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY)));

        mBuilder.addAction(
                new NotificationCompat.Action(R.drawable.next, "next",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)))
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(1, 2, 3)
                        .setShowCancelButton(false)
                );
        return mBuilder;
    }

    /**
     * Calling startForeground again with the same NOTIFY_ID replaces the posted notification;
     * exceptions are caught so a failed post does not abort the caller.
     */
    private void notification() {
        try {
            startForeground(NOTIFY_ID, getNotificationBuilder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips the update when the state is unchanged, which avoids reposting. Example: paused at
     * 42000 ms, a request for PLAYING republishes PLAYING at 42000 ms with the same speed and
     * reposts with a pause button.
     */
    private void notifyPlayState(int state) {
        //获取会话token中的媒体控制器
        MediaControllerCompat controller = mediaSession.getController();
        PlaybackStateCompat playbackState = controller.getPlaybackState();
        if (state != playbackState.getState()) {
            stateBuilder.setState(
                    state,
                    playbackState.getPosition(),
                    playbackState.getPlaybackSpeed()
            );
            mediaSession.setPlaybackState(stateBuilder.build());
            notification();
        }
    }

    MediaSessionCompat.Callback callback = new MediaSessionCompat.Callback() {
        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            super.onCommand(command, extras, cb);
            Log.i(LOG_TAG, "onCommand--" + command);
            if ("stateChanged".equals(command)) {
                // 3 is the value of STATE_PLAYING; every other value, for example 1, is treated as
                // paused.
                int state = extras.getInt("state") == 3 ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                notifyPlayState(state);
            } else if ("current".equals(command)) {
                // Only the position changes and the notification is not reposted, so frequent
                // progress updates stay cheap.
                long current = extras.getLong("current");
                PlaybackStateCompat playbackState = mediaSession.getController().getPlaybackState();
                stateBuilder.setState(playbackState.getState(), current, playbackState.getPlaybackSpeed());
                mediaSession.setPlaybackState(stateBuilder.build());
            } else if ("duration".equals(command)) {
                long duration = extras.getLong("duration");
                // Stored in metadata only; the notification is not rebuilt.
                metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
                mediaSession.setMetadata(metadataBuilder.build());
            } else if ("setInfo".equals(command)) {
                HashMap<String, Object> info = (HashMap<String, Object>) extras.getSerializable("info");
                if (info != null) {
                    // Missing entries become the string "null" through the concatenations below.
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, (String) info.get("title"));
                    metadataBuilder.putString("customer-title", "" + info.get("title"));
                    metadataBuilder.putString("customer-num", "" + info.get("num"));
                    metadataBuilder.putString("customer-collect", "" + info.get("collect"));
                    mediaSession.setMetadata(metadataBuilder.build());
                    // Posted at once with the current icon; the cover, if any, loads
                    // asynchronously and triggers a second post.
                    notification();
                    if (info.get("cover") != null) {
                        loadNotifyLargeIcon(info.get("cover").toString());
                    }
                }
            } else if ("notification".equals(command)) {
                notification();
            }
        }

        @Override
        public void onCustomAction(@NonNull String action, Bundle extras) {
            super.onCustomAction(action, extras);
            Log.i(LOG_TAG, "onCustomAction");
        }

        @Override
        public void onPause() {
            super.onPause();
            Log.i(LOG_TAG, "onPause");
            // Unlike the other transport callbacks, pause is applied locally and sends no event to
            // the client.
            notifyPlayState(PlaybackStateCompat.STATE_PAUSED);
        }

        @Override
        public void onPlay() {
            super.onPlay();
            Log.i(LOG_TAG, "onPlay");
            // The session state stays as it was; it changes only when a later "stateChanged"
            // command arrives.
            mediaSession.sendSessionEvent("play",null);
        }

        @Override
        public void onSeekTo(long pos) {
            super.onSeekTo(pos);
            Bundle bundle = new Bundle();
            bundle.putLong("pos", pos);
            // The target position is sent under the key "pos".
            mediaSession.sendSessionEvent("seekTo",bundle);
            Log.i(LOG_TAG, "onSeekTo--" + pos);
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            Log.i(LOG_TAG, "onSkipToNext");
            mediaSession.sendSessionEvent("skipToNext",null);
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            Log.i(LOG_TAG, "onSkipToPrevious");
            mediaSession.sendSessionEvent("skipToPrevious",null);
        }
    };

    /**
     * Records the URL under the lock, then downloads on a new thread per call. Example: covers A
     * then B requested; if A finishes last, its URL no longer matches B and it is dropped.
     */
    public synchronized void loadNotifyLargeIcon(String url) {
        notifyLargeIconUrl = url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                URL imageUrl;
                try {
                    imageUrl = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    // The URL has already been recorded, so a bad URL also makes any older pending
                    // download discard its result.
                    return;
                }
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) imageUrl.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    // If the body is not a decodable image this yields null, and the notification
                    // then has no large icon.
                    Bitmap icon = BitmapFactory.decodeStream(is);
                    is.close();
                    // Only the cover of the latest setInfo is shown.
                    synchronized (MediaPlaybackService.this) {
                        if (!url.equals(notifyLargeIconUrl)) return;
                        notifyLargeIcon = icon;
                    }
                    // Called outside the lock so posting the notification does not hold the
                    // service monitor.
                    notification();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every path, including after a stale-result return or an exception.
                    if (conn != null) conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * The channel id must match the "channelId" used by getNotificationBuilder; the channel is low
     * importance with no sound. Both branches start the service in the foreground with the same
     * notification.
     */
    protected void notificationInit() {
        notifyLargeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.player_logo);
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("channelId", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.canBypassDnd();
            notificationChannel.enableLights(true);
            notificationChannel.setSound(null, null);
            notificationChannel.setBypassDnd(true);
            mNotificationManager.createNotificationChannel(notificationChannel);
            //通知栏控制器
            startForeground(NOTIFY_ID, getNotificationBuilder().build());
        } else
            startForeground(NOTIFY_ID, getNotificationBuilder().build());
    }

    /**
     * Receives the broadcast fired by the collect action; the icon only changes when the client
     * sends a new "setInfo" with an updated collect value.
     */
    private BroadcastReceiver mediaButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOG_TAG, "mediaButtonReceiver--" + intent.getAction());
            if (intent.getAction().equals("media-play-collect")){
                mediaSession.sendSessionEvent("collect", null);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        mediaSession = new MediaSessionCompat(this, LOG_TAG);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // PlaybackState提供媒体状态、活动和播放进度
        stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_PLAY | //开始播放
                                PlaybackStateCompat.ACTION_PAUSE | //暂停播放
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT | //跳过下一首
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | //跳过前一首
                                PlaybackStateCompat.ACTION_SEEK_TO //寻找位置，可以实现seek功能
                )
                .setState(PlaybackStateCompat.STATE_PAUSED, 0, 0);
        // MediaMetadata提供相关媒体元素信息的描述
        metadataBuilder = new MediaMetadataCompat.Builder();
        // Initial metadata and paused state are published before notificationInit so
        // getNotificationBuilder finds values on the controller.
        mediaSession.setMetadata(metadataBuilder.build());
        mediaSession.setPlaybackState(stateBuilder.build());
        // 设置回调
        mediaSession.setCallback(callback);
        // 启动mediaSession,会话可被外界缓存，客户端向其发送控制命令
        mediaSession.setActive(true);
        // 设置服务的token
        setSessionToken(mediaSession.getSessionToken());
        //监听通知栏点击
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("media-play-collect");
        // Unregistered in onDestroy.
        registerReceiver(mediaButtonReceiver, intentFilter);

        // Last, because it reads the session, builders and resources set up above.
        notificationInit();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sent before release, since a released session can no longer deliver events.
        mediaSession.sendSessionEvent("closePlay",null);
        mediaSession.release();
        unregisterReceiver(mediaButtonReceiver);
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every client is accepted and given the same root.
        return new BrowserRoot(MY_MEDIA_ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<MediaBrowserCompat.MediaItem>();
        // Browsing always yields an empty list.
        result.sendResult(mediaItems);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 处理事件分发
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        return super.onStartCommand(intent, flags, startId);
    }
}

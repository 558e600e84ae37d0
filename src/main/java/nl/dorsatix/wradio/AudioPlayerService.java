/*
 * Plays an audio stream URL in a started Android service and exposes that playback through a media
 * session and a foreground player notification. onCreate builds one ExoPlayer and binds the
 * notification manager and the media session connector to it. onStartCommand passes the URL extra
 * to setAudio, which swaps the player's item and starts playback. The player listener broadcasts
 * playback-state and now-playing intents and asks the session to refresh its metadata. onDestroy
 * detaches and releases these objects.
 */
package nl.dorsatix.wradio;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.util.Util;

public class AudioPlayerService extends Service {
    /**
     * Shared by the notification manager, the session connector and the listener; it is null after
     * onDestroy.
     */
    private ExoPlayer playerStream = null;
    private MediaSessionCompat mediaSession;
    private MediaSessionConnector mediaSessionConnector;
    private PlayerNotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only through
        // onStartCommand.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if(playerStream != null) {
            playerStream.stop();
            playerStream.release();
            playerStream = null;
        }

        playerStream = new ExoPlayer.Builder(this).build();
        playerStream.addListener(new MyPlayerListener());

        String appName = getResources().getString(R.string.app_name);
        notificationManager = new PlayerNotificationManager.Builder(this, R.string.app_name, appName)
                .setChannelNameResourceId(R.string.app_name)
                .setChannelDescriptionResourceId(R.string.slogan)
                .setMediaDescriptionAdapter(new MyMediaDescriptionAdapter())
                .setNotificationListener(new MyNotificationListener())
                .build();

        // The notification shows no play/pause, fast-forward, rewind or previous buttons and no
        // elapsed-time chronometer.
        notificationManager.setUsePlayPauseActions(false);
        notificationManager.setUseFastForwardAction(false);
        notificationManager.setUseRewindAction(false);
        notificationManager.setUsePreviousAction(false);
        notificationManager.setUseChronometer(false);
        // Once the player is attached, the manager posts notifications as playback changes, which
        // reaches MyNotificationListener and so startForeground.
        notificationManager.setPlayer(playerStream);

        mediaSession = new MediaSessionCompat(this, getPackageName());
        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        mediaSessionConnector.setPlayer(playerStream);
        mediaSession.setActive(true);
        // The connector calls this provider whenever it rebuilds session metadata, for example
        // after invalidateMediaSessionMetadata in the listener. Title and artist use the same
        // Helpers.GetNowPlaying arguments as the notification adapter, so both show the same text.
        // The casts are needed because putString takes a String.
        mediaSessionConnector.setMediaMetadataProvider(
            player -> {
                MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

                builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, (String) Helpers.GetNowPlaying(getApplicationContext(), player, R.string.app_name, 0, false));
                builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, (String) Helpers.GetNowPlaying(getApplicationContext(), player, R.string.slogan, 1, true));
                builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, getResources().getString(R.string.app_name));

                return builder.build();
            }
        );
    }

    @Override
    public void onDestroy() {
        try {
            // Teardown goes session first, then the notification manager's player, then the player
            // itself. Any exception is swallowed so that super.onDestroy still runs.
            mediaSession.setActive(false);
            mediaSession.release();
            notificationManager.setPlayer(null);
            playerStream.stop();
            playerStream.release();
            playerStream = null;
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // With START_STICKY the system can restart the service with a null intent. The
            // resulting exception is swallowed, so playback state stays unchanged.
            setAudio(intent.getStringExtra("com.example.currStreamUrl"));
        } catch (Exception e) {
        }

        return START_STICKY;
    }

    private void setAudio(String url) {
        // setMediaItem replaces any current item, so a new URL switches streams.
        // setPlayWhenReady(true) after prepare starts playback once the stream has buffered.
        MediaItem mediaItem = MediaItem.fromUri(url);

        playerStream.setMediaItem(mediaItem);
        playerStream.prepare();
        playerStream.setPlayWhenReady(true);

        if(mediaSession != null) {
            mediaSession.setActive(true);
        }
    }

    private class MyPlayerListener implements Player.Listener {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            Player.Listener.super.onPlaybackStateChanged(playbackState);

            // The action and the extra key are the same string; the int is one of the
            // Player.STATE_* values.
            Intent intent = new Intent("com.example.playerStream.playbackState");
            Bundle bundle = new Bundle();

            bundle.putInt("com.example.playerStream.playbackState", playbackState);
            intent.putExtras(bundle);
            sendBroadcast(intent);
        }

        @Override
        public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
            Player.Listener.super.onMediaMetadataChanged(mediaMetadata);

            // Forces the connector to query the metadata provider again, so the session follows
            // the stream's changing title.
            mediaSessionConnector.invalidateMediaSessionMetadata();

            Intent intent = new Intent("com.example.playerStream.nowPlaying");
            Bundle bundle = new Bundle();

            // The title can be null when the stream supplies none.
            bundle.putCharSequence("com.example.playerStream.nowPlaying", mediaMetadata.title);
            intent.putExtras(bundle);
            sendBroadcast(intent);
        }
    }

    private class MyNotificationListener implements PlayerNotificationManager.NotificationListener {
        @Override
        public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
            PlayerNotificationManager.NotificationListener.super.onNotificationPosted(notificationId, notification, ongoing);
            // Called on every posting, including updates, so the service stays in the foreground
            // with the manager's current notification.
            startForeground(notificationId, notification);
        }
    }

    private class MyMediaDescriptionAdapter implements PlayerNotificationManager.MediaDescriptionAdapter {
        @Override
        public CharSequence getCurrentContentTitle(Player player) {
            return Helpers.GetNowPlaying(getApplicationContext(), player, R.string.app_name, 0, false);
        }

        @Nullable
        @Override
        public PendingIntent createCurrentContentIntent(Player player) {
            // FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent. FLAG_IMMUTABLE
            // exists from API 23 (M), hence the version check.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Util.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // Brings an existing MainActivity to the front instead of stacking a new instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            return PendingIntent.getActivity(getApplicationContext(), 0, intent, flags);
        }

        @Nullable
        @Override
        public CharSequence getCurrentContentText(Player player) {
            return Helpers.GetNowPlaying(getApplicationContext(), player, R.string.slogan, 1, true);
        }

        @Nullable
        @Override
        public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
            // The bitmap is decoded synchronously on every call, so the callback is never used.
            return BitmapFactory.decodeResource(getResources(), R.drawable.cover_placeholder);
        }

        @Nullable
        @Override
        public CharSequence getCurrentSubText(Player player) {
            return "LIVE";
        }
    }
}

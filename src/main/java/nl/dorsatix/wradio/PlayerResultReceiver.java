/*
 * Turns the stream player's broadcasts into updates on the main activity, whose fields both
 * handlers read and write. A now-playing broadcast becomes a station and song pair that replaces
 * the tracked entry, fills the two text views and is handed to a background call. A playback-state
 * broadcast is stored on the activity and switches the player view.
 */
package nl.dorsatix.wradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.exoplayer2.Player;

public class PlayerResultReceiver extends BroadcastReceiver {

    private MainActivity mainActivity;

    public PlayerResultReceiver() {}

    public PlayerResultReceiver(MainActivity mainActivity)
    {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Any action other than these two is ignored.
        switch(action)
        {
            case "com.example.playerStream.nowPlaying":
                HandleNowPlaying(context, intent);
                break;
            case "com.example.playerStream.playbackState":
                HandlePlaybackState(intent);
                break;
        }
    }

    private void HandleNowPlaying(Context context, Intent intent)
    {
        CharSequence nowPlaying = intent.getCharSequenceExtra("com.example.playerStream.nowPlaying");

        // A broadcast without the text leaves the list and views unchanged.
        if (nowPlaying == null)
        {
            return;
        }

        CharSequence radioStation = Helpers.GetNowPlaying(
                context, nowPlaying, R.string.app_name, 0, false);
        CharSequence currentSong = Helpers.GetNowPlaying(
                context, nowPlaying, R.string.slogan, 1, true);
        CoverModel coverModel = new CoverModel(
                radioStation,
                currentSong
        );

        // Removing the oldest entry before appending keeps a list of one entry at one, now the
        // current track.
        if (this.mainActivity.tracksInfo.size() > 0) {
            this.mainActivity.tracksInfo.remove(0);
        }

        this.mainActivity.tracksInfo.add(coverModel);

        this.mainActivity.tvArtist.setText(radioStation);
        this.mainActivity.tvTitle.setText(currentSong);

        new CallApi(this.mainActivity).execute(coverModel);
    }

    private void HandlePlaybackState(Intent intent)
    {
        int playbackState = intent.getIntExtra("com.example.playerStream.playbackState", 0);

        // Repeats of the stored state are skipped so the view is not redrawn; a missing extra
        // reads as 0, which is no player state and falls to stopped.
        if (playbackState == this.mainActivity.playerStreamState)
        {
            return;
        }

        this.mainActivity.playerStreamState = playbackState;

        // Ready means playing; any state other than ready or buffering shows stopped
        switch (playbackState)
        {
            case Player.STATE_READY:
                this.mainActivity.showPlayerPlaying();
                break;
            case Player.STATE_BUFFERING:
                this.mainActivity.showPlayerBuffering();
                break;
            default:
                this.mainActivity.showPlayerStopped();
                break;
        }
    }
}

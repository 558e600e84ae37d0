package nl.dorsatix.wradio;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the now-playing artist and title, the cover pager and one play control that
 * starts and stops AudioPlayerService. PlayerResultReceiver fills it from the service's broadcasts.
 */
public class MainActivity extends Activity {
    // TYPE_1 shows one cover; TYPE_3 shows the main cover at position 1 between previous and next
    public enum DEV_TYPES { TYPE_1, TYPE_3 }

    public static final String COVER_API_TOKEN = "wradio";

    public CoverAdapter adapter;
    public final List<CoverModel> tracksInfo = new ArrayList<>();
    public TextView tvArtist;
    public TextView tvTitle;
    // The last Player.STATE_* that PlayerResultReceiver handled
    public int playerStreamState = Player.STATE_IDLE;

    private Button playButton;
    private PlayerResultReceiver playerResultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tvArtist = findViewById(R.id.tvArtist);
        tvTitle = findViewById(R.id.tvTitle);
        playButton = findViewById(R.id.playButton);

        // One cover without artist or title, so the pager shows the placeholder until a song arrives
        tracksInfo.add(new CoverModel());
        ViewPager coverPager = findViewById(R.id.coverPager);
        adapter = new CoverAdapter(tracksInfo, this, DEV_TYPES.TYPE_1);
        adapter.viewPager = coverPager;
        coverPager.setAdapter(adapter);

        playButton.setOnClickListener(view -> {
            Intent intent = new Intent(this, AudioPlayerService.class);

            if (playerStreamState == Player.STATE_READY || playerStreamState == Player.STATE_BUFFERING) {
                stopService(intent);
            } else {
                intent.putExtra("com.example.currStreamUrl", PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("stream_url", getString(R.string.stream_url)));
                startService(intent);
            }
        });
        showPlayerStopped();

        IntentFilter filter = new IntentFilter("com.example.playerStream.playbackState");
        filter.addAction("com.example.playerStream.nowPlaying");
        playerResultReceiver = new PlayerResultReceiver(this);

        // From API 33 a receiver of the app's own broadcasts must say that it is not exported
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playerResultReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playerResultReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(playerResultReceiver);
        super.onDestroy();
    }

    public void showPlayerPlaying() {
        showPlayer(R.string.play_playing, R.color.play_playing);
    }

    public void showPlayerBuffering() {
        showPlayer(R.string.play_buffering, R.color.play_buffering);
    }

    public void showPlayerStopped() {
        showPlayer(R.string.play_stopped, R.color.play_stopped);
    }

    private void showPlayer(int text, int color) {
        playButton.setText(text);
        playButton.setBackgroundResource(color);
    }
}

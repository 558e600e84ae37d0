/*
 * Checks MainActivity on its own, with no service, by sending the broadcasts that
 * PlayerResultReceiver listens for. The tests cover the screen before any song, the play control's
 * label for each playback state, and how a now-playing title splits into artist and song.
 */
package nl.dorsatix.wradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Sends a playback state as AudioPlayerService does
    private void broadcastState(int playbackState) {
        // The state travels as an int extra named like the action. Idling the main looper delivers
        // it to the receiver before the assertions run.
        app.sendBroadcast(new Intent("com.example.playerStream.playbackState").putExtra("com.example.playerStream.playbackState", playbackState));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensTheMainScreen() {
        MainActivity activity = open();

        assertEquals("wradio", activity.tvArtist.getText().toString());
        assertEquals("Live radio, dag en nacht", activity.tvTitle.getText().toString());
        assertEquals("Afspelen", ((Button) activity.findViewById(R.id.playButton)).getText().toString());
        ViewPager pager = activity.findViewById(R.id.coverPager);
        assertSame(activity.adapter, pager.getAdapter());
        // One child: the placeholder cover that onCreate adds before any song arrives.
        assertEquals(1, pager.getChildCount());
        ImageView cover = pager.getChildAt(0).findViewById(R.id.cover_imageView);
        assertEquals(R.drawable.cover_placeholder, shadowOf(cover.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void playbackStatesChangeTheControlAndARepeatedStateIsDropped() {
        MainActivity activity = open();
        Button control = activity.findViewById(R.id.playButton);

        // 2 is STATE_BUFFERING and 3 is STATE_READY, which give the buffering label and the
        // playing label.
        broadcastState(2);
        assertEquals("Laden…", control.getText().toString());
        broadcastState(3);
        assertEquals("Stoppen", control.getText().toString());

        // The label is reset by hand while playerStreamState still holds 3. The test therefore
        // expects a second 3 to be ignored and the label to stay at stopped.
        activity.showPlayerStopped();
        broadcastState(3);
        assertEquals("Afspelen", control.getText().toString());
    }

    @Test
    public void aTitleWithNothingAfterTheSeparatorShowsAnEmptySong() {
        // The cover lookup goes to a local address, since no cover stub runs in this test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("cover_api_url", "http://localhost:9/").commit();
        MainActivity activity = open();

        app.sendBroadcast(new Intent("com.example.playerStream.nowPlaying").putExtra("com.example.playerStream.nowPlaying", "Artist - "));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Artist", activity.tvArtist.getText().toString());
        assertEquals("", activity.tvTitle.getText().toString());
    }
}

package nl.dorsatix.wradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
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

    private void broadcast(String action, Intent extras) {
        app.sendBroadcast(extras.setAction(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent state(int playbackState) {
        return new Intent().putExtra("com.example.playerStream.playbackState", playbackState);
    }

    @Test
    public void opensTheMainScreen() {
        MainActivity activity = open();

        assertEquals("wradio", activity.tvArtist.getText().toString());
        assertEquals("Live radio, dag en nacht", activity.tvTitle.getText().toString());
        assertEquals("Afspelen", ((Button) activity.findViewById(R.id.playButton)).getText().toString());
        ViewPager pager = activity.findViewById(R.id.coverPager);
        assertSame(activity.adapter, pager.getAdapter());
        assertEquals(1, pager.getChildCount());
        ImageView cover = pager.getChildAt(0).findViewById(R.id.cover_imageView);
        assertEquals(R.drawable.cover_placeholder, shadowOf(cover.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theControlStartsTheStreamAndStopsItWhilePlaying() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("stream_url", "http://localhost:8000/live").commit();
        MainActivity activity = open();
        Button control = activity.findViewById(R.id.playButton);

        control.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AudioPlayerService.class.getName(), started.getComponent().getClassName());
        assertEquals("http://localhost:8000/live", started.getStringExtra("com.example.currStreamUrl"));
        assertNull(shadowOf(app).getNextStoppedService());

        broadcast("com.example.playerStream.playbackState", state(3));
        control.performClick();
        assertEquals(AudioPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void playbackStatesChangeTheControlAndARepeatedStateIsDropped() {
        MainActivity activity = open();
        Button control = activity.findViewById(R.id.playButton);

        broadcast("com.example.playerStream.playbackState", state(2));
        assertEquals("Laden…", control.getText().toString());
        broadcast("com.example.playerStream.playbackState", state(3));
        assertEquals("Stoppen", control.getText().toString());

        activity.showPlayerStopped();
        broadcast("com.example.playerStream.playbackState", state(3));
        assertEquals("Afspelen", control.getText().toString());

        broadcast("com.example.playerStream.playbackState", state(1));
        assertEquals(1, activity.playerStreamState);
    }

    @Test
    public void nowPlayingSetsArtistAndTitleAndKeepsOneCover() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("cover_api_url", "http://localhost:9/").commit();
        MainActivity activity = open();

        broadcast("com.example.playerStream.nowPlaying", new Intent().putExtra("com.example.playerStream.nowPlaying", "Artist - Song"));

        assertEquals("Artist", activity.tvArtist.getText().toString());
        assertEquals("Song", activity.tvTitle.getText().toString());
        assertEquals(1, activity.tracksInfo.size());
        assertEquals("Artist", activity.tracksInfo.get(0).getArtist());
        assertEquals("Song", activity.tracksInfo.get(0).getTitle());
    }
}

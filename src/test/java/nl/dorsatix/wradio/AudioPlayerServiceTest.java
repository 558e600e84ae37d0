/*
 * Runs AudioPlayerService against a local stream stub. Setup taps the play control, starts the
 * service from the intent the tap recorded, and waits until playback is ready and the screen shows
 * the artist. The tests then read the recorded broadcasts, the foreground notification and, by
 * reflection, the media session's metadata, or tap the control again to stop. StartApp also uses
 * waitFor to move the paused main looper along with real time.
 */
package nl.dorsatix.wradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StreamServer stream;
    private MainActivity activity;
    private ServiceController<AudioPlayerService> service;

    @Before
    public void listen() throws Exception {
        stream = new StreamServer(0, "Artist - Song");
        // commit writes the preferences before the activity exists, so the click below reads the
        // stub's stream URL instead of the string resource.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("stream_url", stream.url())
                .putString("cover_api_url", "http://localhost:9/").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // playerStreamState is still STATE_IDLE here, so the click takes the startService branch.
        activity.findViewById(R.id.playButton).performClick();
        // Robolectric only records a started service. The test builds it from that recorded
        // intent, which carries the stream URL extra, then runs onCreate and onStartCommand with
        // flags 0 and start id 1.
        service = Robolectric.buildService(AudioPlayerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // 3 is ExoPlayer's STATE_READY, and the artist check means the stream's title has also
        // reached the screen.
        waitFor(() -> broadcast("com.example.playerStream.playbackState").contains(3) && "Artist".contentEquals(activity.tvArtist.getText()));
    }

    @After
    public void close() throws Exception {
        stream.close();
    }

    // The stub streams in real time, and ExoPlayer's clock is the paused main looper's: move it no faster
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, so about 10 seconds of wall time and 10 seconds of looper
        // time pass before the final assert fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    // The service keeps its player and session private, and Robolectric's MediaController does not
    // read the session's metadata, so the test reads the fields
    private static Object field(Object object, String name) throws Exception {
        // Starts from the runtime class and walks up, because a field may be declared in a
        // superclass. The loop has no exit condition: it ends only by returning, or by rethrowing
        // at the class whose superclass is null.
        for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    private List<Object> broadcast(String action) {
        // Each broadcast keeps its value under an extra named like its action, and the list holds
        // these values in the order they were sent.
        return shadowOf(app).getBroadcastIntents().stream().filter(intent -> action.equals(intent.getAction()))
                .map(intent -> intent.getExtras().get(action)).collect(Collectors.toList());
    }

    @Test
    public void playsTheStreamWithTheNowPlayingNotification() throws Exception {
        // 2 and 3 are ExoPlayer's STATE_BUFFERING and STATE_READY.
        assertTrue(broadcast("com.example.playerStream.playbackState").containsAll(List.of(2, 3)));
        assertTrue(broadcast("com.example.playerStream.nowPlaying").stream().anyMatch("Artist - Song"::equals));
        // The title shown is the part of "Artist - Song" after the separator.
        assertEquals("Song", activity.tvTitle.getText().toString());

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Artist", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Song", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("LIVE", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Goes from mediaSession to the session's implementation, then to its stored metadata.
        MediaMetadataCompat metadata = (MediaMetadataCompat) field(field(field(service.get(), "mediaSession"), "mImpl"), "mMetadata");
        // The session shows the notification's title and text
        assertEquals("Artist", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Song", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals("wradio", metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
    }

    @Test
    public void theControlStopsTheServiceAndTheScreenShowsStopped() throws Exception {
        MediaSessionCompat session = (MediaSessionCompat) field(service.get(), "mediaSession");

        activity.findViewById(R.id.playButton).performClick();
        assertEquals(AudioPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Stopping only records the request, so destroy runs onDestroy, and idling the looper runs
        // whatever that posts.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        // After onDestroy the player field is cleared and the session is no longer active.
        assertNull(field(service.get(), "playerStream"));
        assertFalse(session.isActive());
        // "Afspelen" is the label onCreate sets through showPlayerStopped, so the control is back
        // at its stopped state.
        assertEquals("Afspelen", ((android.widget.Button) activity.findViewById(R.id.playButton)).getText().toString());
    }
}

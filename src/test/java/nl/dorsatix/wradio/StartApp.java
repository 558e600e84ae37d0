/*
 * Runs the whole path once with both stubs on loopback ports: the tap on play, the service started
 * in the host's place, the now-playing title, the cover lookup and the photo. It waits on the
 * cover model's bitmap, which needs the stream's title, then the stub's answer and then its photo.
 * Afterwards it prints the screen's text and the foreground notification and writes a screenshot.
 * Native graphics mode lets the decor view draw real pixels into the bitmap.
 */
package nl.dorsatix.wradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import stubs.CoverApiServer;
import stubs.StreamServer;

/**
 * Starts the app as its host does, against the stubs, taps play once and shows what arrives. Not a
 * test (surefire's default run leaves it out): mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // try-with-resources closes both stubs even if the wait fails.
        try (StreamServer stream = new StreamServer(0, "The Loopbacks - Localhost Blues");
             CoverApiServer coverApi = new CoverApiServer(0)) {
            // commit makes both URLs readable before the activity starts.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("stream_url", stream.url())
                    .putString("cover_api_url", coverApi.url()).commit();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

            activity.findViewById(R.id.playButton).performClick();
            // The host's part: the system starts the service that the tap asked for
            ServiceController<AudioPlayerService> service = Robolectric.buildService(AudioPlayerService.class,
                    shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            // Waits up to about 10 seconds, through waitFor's 200 steps of 50 ms.
            AudioPlayerServiceTest.waitFor(() -> activity.tracksInfo.get(0).getImage() != null);

            Bitmap photo = activity.tracksInfo.get(0).getImage();
            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            System.out.println("Screen: " + activity.tvArtist.getText() + " / " + activity.tvTitle.getText()
                    + ", control: " + ((TextView) activity.findViewById(R.id.playButton)).getText()
                    + ", cover: " + photo.getWidth() + "x" + photo.getHeight() + " photo");
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));

            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size.
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            // target/ is resolved against the working directory that the run starts in.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screen.png");
        }
    }
}

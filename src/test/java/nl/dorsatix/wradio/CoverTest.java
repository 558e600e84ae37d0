/*
 * Checks the cover pager against CoverApiServer. A now-playing broadcast makes the app ask the
 * stub for the artist's photo, and the tests compare the stored bitmap and the shown drawable with
 * what the stub sends. A separate test builds a TYPE_3 adapter by hand to check the previous, main
 * and next pages and their clicks.
 */
package nl.dorsatix.wradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CoverApiServer;

@RunWith(RobolectricTestRunner.class)
public class CoverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CoverApiServer coverApi;
    private MainActivity activity;

    @Before
    public void open() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads the bound port back from the
        // server.
        coverApi = new CoverApiServer(0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("cover_api_url", coverApi.url()).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void close() {
        coverApi.close();
    }

    // Sends the title as AudioPlayerService does and waits until CallApi has run
    private void nowPlaying(String title) throws InterruptedException {
        Intent intent = new Intent("com.example.playerStream.nowPlaying");
        // The cast selects putExtra(String, CharSequence) instead of the String overload.
        intent.putExtra("com.example.playerStream.nowPlaying", (CharSequence) title);
        app.sendBroadcast(intent);
        // Runs the registered receiver, so the cover lookup starts before the latch task below is
        // queued.
        shadowOf(Looper.getMainLooper()).idle();

        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in submission order, so this count-down runs
        // only after the tasks queued before it have finished. The wait is limited to 10 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Idling again applies the work those tasks posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Drawable shownCover() {
        ViewPager pager = activity.findViewById(R.id.coverPager);
        // The pager holds only the single cover created in onCreate, so child 0 is that cover's
        // page.
        assertEquals(1, pager.getChildCount());
        return ((ImageView) pager.getChildAt(0).findViewById(R.id.cover_imageView)).getDrawable();
    }

    @Test
    public void theArtistsPhotoReplacesThePlaceholder() throws Exception {
        nowPlaying("Artist - Song");

        Bitmap photo = activity.tracksInfo.get(0).getImage();
        // Pixel (10, 10) lies inside the stub's 64 by 64 square of one colour.
        assertEquals(CoverApiServer.colour("Artist"), photo.getPixel(10, 10));
        assertSame(photo, ((BitmapDrawable) shownCover()).getBitmap());
    }

    @Test
    public void anAnswerWithoutSourceLeavesThePlaceholder() throws Exception {
        // The text before the separator is empty, and for an empty artist the stub answers without
        // "source".
        nowPlaying(" - Song");

        assertNull(activity.tracksInfo.get(0).getImage());
        assertEquals(R.drawable.cover_placeholder, shadowOf(shownCover()).getCreatedFromResId());
    }

    @Test
    public void type3ShowsTheMainCoverBetweenPreviousAndNext() {
        List<CoverModel> covers = Arrays.asList(new CoverModel("A", "1"), new CoverModel("B", "2"), new CoverModel("C", "3"));
        CoverAdapter adapter = new CoverAdapter(covers, activity, MainActivity.DEV_TYPES.TYPE_3);
        ViewPager pager = activity.findViewById(R.id.coverPager);
        adapter.viewPager = pager;
        pager.setAdapter(adapter);
        // For TYPE_3, item 1 is the main cover.
        pager.setCurrentItem(1);

        FrameLayout container = new FrameLayout(activity);
        // Instantiating into a separate container returns the three page views directly, without
        // the pager's layout.
        View previous = (View) adapter.instantiateItem(container, 0);
        View main = (View) adapter.instantiateItem(container, 1);
        View next = (View) adapter.instantiateItem(container, 2);
        assertNull(main.findViewById(R.id.cover_textView));
        assertEquals("Vorige", ((TextView) previous.findViewById(R.id.cover_textView)).getText().toString());
        assertEquals("Volgende", ((TextView) next.findViewById(R.id.cover_textView)).getText().toString());

        previous.performClick();
        assertEquals(0, pager.getCurrentItem());
        // Coming from item 0, the expected 2 is the next page's own position, not one past the
        // current item.
        next.performClick();
        assertEquals(2, pager.getCurrentItem());
    }
}

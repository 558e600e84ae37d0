/*
 * Tests the Functions helpers against a package manager that Robolectric fills per test. Network
 * checks run through shadowed connectivity info; the other tests open social pages, apps, the
 * store, maps, email, calls and WhatsApp. Most tests register a handler for one scheme at a time
 * and read the next started intent. Each case thus shows which target is chosen when only a
 * browser exists and which when the matching app is present. A failure shows as a false result, a
 * toast or no started activity.
 */
package nl.dorsatix.wradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FunctionsTest {
    private MainActivity activity;
    private ShadowActivity started;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        started = shadowOf(activity);
        // startActivity throws ActivityNotFoundException for an intent that no activity handles
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    // An activity of packageName that takes action for the data scheme
    private void handles(String packageName, String className, String action, String scheme) throws Exception {
        // Adds the activity plus an intent filter with the default category, which an implicit
        // startActivity needs for the activity to match.
        ComponentName component = new ComponentName(packageName, className);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private void install(String packageName, boolean enabled) {
        // The two installs below differ only in the enabled flag, so isPackageInstalled is checked
        // against that flag.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = enabled;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private void browser() throws Exception {
        // One browser activity takes both https and http links; without it the web fallbacks have
        // no handler.
        handles("org.example.browser", "org.example.browser.Browser", Intent.ACTION_VIEW, "https");
        handles("org.example.browser", "org.example.browser.Browser", Intent.ACTION_VIEW, "http");
    }

    private String nextUrl() {
        // getNextStartedActivity removes the intent it returns, so each call reads the next start
        // in order.
        return started.getNextStartedActivity().getDataString();
    }

    private static NetworkInfo network(int type, boolean connected) {
        // Available is always true here; the connected flag switches both the detailed and the
        // plain state.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void networkChecks() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, true));
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, true));
        assertTrue(Functions.isNetworkAvailable(activity));
        assertTrue(Functions.isWifi(activity));
        assertEquals(ConnectivityManager.TYPE_WIFI, Functions.netwerkConnectionType(activity));

        // Wi-Fi is reported disconnected while the active network is mobile, so isWifi gives false
        // whichever of the two it reads.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, true));
        assertTrue(Functions.isNetworkAvailable(activity));
        assertFalse(Functions.isWifi(activity));
        assertEquals(ConnectivityManager.TYPE_MOBILE, Functions.netwerkConnectionType(activity));

        // With no active network the availability check is false and the type falls back to -1.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(Functions.isNetworkAvailable(activity));
        assertEquals(-1, Functions.netwerkConnectionType(activity));
    }

    @Test
    public void socialPagesOpenTheAppElseTheWebPage() throws Exception {
        browser();
        assertFalse(Functions.openFacebook(activity, "123", "radio"));
        // With only the browser, the page opens as a web link carrying the custom tabs session
        // extra, and the result is false.
        Intent customTab = started.getNextStartedActivity();
        assertEquals("https://www.facebook.com/radio", customTab.getDataString());
        assertTrue(customTab.hasExtra("android.support.customtabs.extra.SESSION"));

        // Once an activity takes the fb scheme, the same call opens the page id in the Facebook
        // app and returns true.
        handles("com.facebook.katana", "com.facebook.katana.Page", Intent.ACTION_VIEW, "fb");
        assertTrue(Functions.openFacebook(activity, "123", "radio"));
        Intent app = started.getNextStartedActivity();
        assertEquals("fb://page/123", app.getDataString());
        assertEquals("com.facebook.katana", app.getPackage());

        // A null account gives a toast and starts nothing.
        assertFalse(Functions.openInstagram(activity, null));
        assertEquals("Instagram momenteel niet beschikbaar.", ShadowToast.getTextOfLatestToast());
        assertNull(started.getNextStartedActivity());
    }

    @Test
    public void withoutABrowserTheWebPageEndsInAToast() {
        // No browser is registered and activity checking is on, so the web page cannot open. The
        // helper shows a toast and returns false, and no exception reaches the test.
        assertFalse(Functions.openTwitter(activity, "radio"));
        assertNull(started.getNextStartedActivity());
        assertEquals("Momenteel niet beschikbaar.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appsAndTheStore() throws Exception {
        // The disabled package is installed but counts as not installed, the same as an absent
        // one.
        install("org.example.installed", true);
        install("org.example.disabled", false);
        assertTrue(Functions.isPackageInstalled(activity, "org.example.installed"));
        assertFalse(Functions.isPackageInstalled(activity, "org.example.disabled"));
        assertFalse(Functions.isPackageInstalled(activity, "org.example.absent"));

        browser();
        // openApplication is an instance method. With no launcher activity and no market handler,
        // it falls back to the store page in the browser.
        new Functions().openApplication(activity, "org.example.radio");
        assertEquals("http://play.google.com/store/apps/details?id=org.example.radio", nextUrl());
        Functions.openApplicationStore(activity, "org.example.radio");
        assertEquals("http://play.google.com/store/apps/details?id=org.example.radio", nextUrl());

        // A handler for the market scheme makes the same call use the market link instead.
        handles("com.android.vending", "com.android.vending.Store", Intent.ACTION_VIEW, "market");
        new Functions().openApplication(activity, "org.example.radio");
        assertEquals("market://details?id=org.example.radio", nextUrl());

        // A launcher activity in the package itself wins over both store links.
        ComponentName main = new ComponentName("org.example.radio", "org.example.radio.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
        new Functions().openApplication(activity, "org.example.radio");
        assertEquals("org.example.radio.Main", started.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void maps() throws Exception {
        browser();
        assertFalse(Functions.openMaps(activity, "Straat 1, Stad", "52.1", "5.1", false));
        Intent web = started.getNextStartedActivity();
        // The intent has no component, so the web link goes to whatever handles it.
        assertNull(web.getComponent());
        // The address is form-encoded, the coordinates go into sll, and the false flag gives
        // nav=0.
        assertEquals("http://maps.google.com/maps?f=d&daddr=Straat+1%2C+Stad&sll=52.1,5.1&sspn=0.2,0.1&nav=0", web.getDataString());
        assertFalse(Functions.open360(activity));
        assertTrue(nextUrl().startsWith("https://www.google.nl/maps/place/"));

        // A Maps activity that takes http makes openMaps target it and return true, and the true
        // flag gives nav=1.
        handles("com.google.android.apps.maps", "com.google.android.maps.MapsActivity", Intent.ACTION_VIEW, "http");
        assertTrue(Functions.openMaps(activity, "Straat 1, Stad", "52.1", "5.1", true));
        Intent maps = started.getNextStartedActivity();
        assertEquals("com.google.android.maps.MapsActivity", maps.getComponent().getClassName());
        assertTrue(maps.getDataString().endsWith("&nav=1"));
    }

    @Test
    public void contact() throws Exception {
        // Nothing here handles the chooser or the dial intent, so checking is turned off to let
        // them start.
        shadowOf(activity.getApplication()).checkActivities(false);
        assertTrue(Functions.openEmail(activity, "studio@example.nl", "Verzoekje"));
        Intent chooser = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The email intent travels wrapped in the chooser's EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"studio@example.nl"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Verzoekje", email.getStringExtra(Intent.EXTRA_SUBJECT));

        assertTrue(Functions.openCall(activity, "0201234567"));
        Intent dial = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0201234567", dial.getDataString());

        // With checking back on, WhatsApp falls back to its web send link until an activity takes
        // the whatsapp scheme.
        shadowOf(activity.getApplication()).checkActivities(true);
        browser();
        Functions.openWhatsapp(activity, "31612345678");
        assertEquals("https://api.whatsapp.com/send?phone=31612345678", nextUrl());
        handles("com.whatsapp", "com.whatsapp.Send", Intent.ACTION_VIEW, "whatsapp");
        Functions.openWhatsapp(activity, "31612345678");
        assertEquals("whatsapp://send?phone=31612345678", nextUrl());
    }
}

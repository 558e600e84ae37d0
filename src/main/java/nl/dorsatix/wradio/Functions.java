/*
 * Static helpers that hand the user off to other apps or pages through Android intents. The
 * network checks read ConnectivityManager. Most open methods build a deep-link intent, start it,
 * and on ActivityNotFoundException fall back to a web address. The social-media fallbacks go
 * through openInlineBrowser, which tries a Custom Tab, then a plain browser intent via
 * openSystemBrowser, and ends with a toast. Methods returning Boolean give true only when their
 * first intent started, so false means missing input or that a fallback ran; no state is kept
 * between calls.
 */
package nl.dorsatix.wradio;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Functions {
	// Controleer of er wifi of ander datanetwerk aanwezig is
	public static boolean isNetworkAvailable(Context context) {
		// getSystemService may yield null, so the manager is checked before use; with no manager
		// the result is false.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = null;
		if (cm != null) {
			activeNetwork = cm.getActiveNetworkInfo();
		}

		// A network that exists but is still connecting counts as unavailable, because isConnected
		// must also be true.
		return activeNetwork != null && activeNetwork.isConnected();
	}

	// Controleer of er wifi aanwezig is
	public static Boolean isWifi(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = null;
		if (cm != null) {
			// Looks up the Wi-Fi network by type instead of the active network, so the result
			// reflects Wi-Fi alone.
			ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		}
		return ni != null && ni.isConnected();
	}

	/**
	 * Returns the ConnectivityManager TYPE_ constant of the connected active network, for example
	 * TYPE_WIFI, or -1 when there is no manager, no active network or it is not connected; callers
	 * compare the result with those constants.
	 */
	public static int netwerkConnectionType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo net = null;
		if (cm != null) {
			net = cm.getActiveNetworkInfo();
		}
		
		if (net != null && net.isConnected()) {
			return net.getType(); // Check for active network 
		} else {
			return -1;
		}
	}

	// Open Google Play voor de app
	public static void openApplicationStore(Context c, String app) {
		if(app == null) {
			Toast.makeText(c, "Momenteel niet beschikbaar.", Toast.LENGTH_SHORT).show();
			return;
		}
		// The market scheme is handled by a store app; when no activity accepts it, the same
		// package id is opened as a web page instead.
		try {
			c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app)));
		}
		catch ( android.content.ActivityNotFoundException e ) {
			c.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + app)));
		}
	}

	// Probeer de app te openen
	public void openApplication(Context c, String app) {
		if(app == null) {
			Toast.makeText(c, "Momenteel niet beschikbaar.", Toast.LENGTH_SHORT).show();
			return;
		}
		// getLaunchIntentForPackage gives null when the package is not installed or has no
		// launcher activity, and then the store page is shown with the same two-step fallback as
		// openApplicationStore.
		Intent LaunchIntent = c.getPackageManager().getLaunchIntentForPackage(app);
		if (LaunchIntent != null) {
			c.startActivity(LaunchIntent);
		} else {
			// Google Play openen...
			try {
				c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app)));
			}
			catch ( android.content.ActivityNotFoundException e ) {
				c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + app)));
			}
		}
	}

	// Open Facebook
	public static Boolean openFacebook(Context c, String pagina, String browser) {
		// Stops only when both ids are null; pagina feeds the app deep link and browser the web
		// path, so the two may differ.
		if (pagina == null && browser == null) {
			Toast.makeText(c, "Facebook momenteel niet beschikbaar.", Toast.LENGTH_SHORT).show();
			return false;
		}
		Uri uri = Uri.parse("fb://page/" + pagina);
		Intent intentFB = new Intent(Intent.ACTION_VIEW, uri);
		// Pinning the package makes startActivity throw ActivityNotFoundException when that app is
		// absent, which triggers the web fallback instead of showing a chooser; the other
		// social-media methods rely on the same effect.
		intentFB.setPackage("com.facebook.katana");
		try {
			c.startActivity(intentFB);
			return true;
		}
		catch (android.content.ActivityNotFoundException e) {
			openInlineBrowser(c, "https://www.facebook.com/" + browser);
		}
		// Reached after the web fallback, so false here means the app was not used, not that
		// nothing opened.
		return false;
	}

	// Open SoundCloud
	public static Boolean openSoundCloud(Context c, String pagina, String browser) {
		if (pagina == null && browser == null) {
			Toast.makeText(c, "SoundCloud momenteel niet beschikbaar.", Toast.LENGTH_SHORT).show();
			return false;
		}
		// Same pattern as openFacebook: pagina fills the app deep link, browser the web profile
		// path.
		Uri uri = Uri.parse("soundcloud://users:" + pagina);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setPackage("com.soundcloud.android");
		try {
			c.startActivity(intent);
			return true;
		}
		catch (android.content.ActivityNotFoundException e) {
			openInlineBrowser(c, "https://soundcloud.com/" + browser);
		}
		return false;
	}

	// Controlleer of het package geinstalleerd is
	public static Boolean isPackageInstalled(Context c, String packagename){
		try {
			final PackageManager pm = c.getPackageManager();
			// get the info from the package, purpose is to prove the package exists.
			@SuppressWarnings("unused") final PackageInfo pInfo = pm.getPackageInfo( packagename, 0 );
			final ApplicationInfo app = pm.getApplicationInfo( packagename, 0);
			// An app that is installed but disabled also yields false, since the enabled flag
			// decides once the package is found.
			return app.enabled;
		}
		catch(PackageManager.NameNotFoundException e) {
			return false; // app is not installed
		}
	}

	// Open Pinterest
	public static Boolean openPinterest(Context c, String alias) {
		if (alias == null) {
			Toast.makeText(c, "Pinterest momenteel niet beschikbaar.", Toast.LENGTH_SHORT).show();
			return false;
		}
		// One alias serves both the deep link and the web profile path.
		Uri uri = Uri.parse("pinterest://user/" + alias);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setPackage("com.pinterest");
		try {
			c.startActivity(intent);
			return true;
		}
		catch (android.content.ActivityNotFoundException e) {
			openInlineBrowser(c, "https://nl.pinterest.com/" + alias);
		}
		return false;
	}

	// Open Instagram
	public static Boolean openInstagram(Context c, String alias) {
		if (alias == null) {
			Toast.makeText(c, "Instagram momenteel niet beschikbaar.", Toast.LENGTH_SHORT).show();
			return false;
		}
		Uri uri = Uri.parse("instagram://user?username=" + alias);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setPackage("com.instagram.android");
		try {
			c.startActivity(intent);
			return true;
		}
		catch (android.content.ActivityNotFoundException e) {
			openInlineBrowser(c, "https://www.instagram.com/" + alias);
		}
		return false;
	}

	// Open 360° beeld
	public static Boolean open360(Context c) {	    
		// Opens a fixed location in street-view mode in the maps app; if that app is absent, a
		// fixed web maps page goes to whatever handles it and the method returns false.
		Uri uri = Uri.parse("comgooglemaps://?center=52.0000000,5.0000000&mapmode=streetview");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setPackage("com.google.android.apps.maps");
		try {
			c.startActivity(intent);
			return true;
		}
		catch (android.content.ActivityNotFoundException e) {
			c.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://www.google.nl/maps/place/Voorbeeldbedrijf,+Voorbeeldstraat+1,+1234+AB+Voorbeeldstad/@52.0000000,5.0000000,3a,75y,142.5h,90t?hl=nl-nl")));
			return false;
		}
	}
	// /Open 360

	// Open Twitter
	public static Boolean openTwitter(Context c, String alias) {
		if (alias == null) {
			Toast.makeText(c, "Twitter momenteel niet beschikbaar.", Toast.LENGTH_SHORT).show();
			return false;
		}
		Uri uri = Uri.parse("twitter://user?screen_name=" + alias);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setPackage("com.twitter.android");
		try {
			c.startActivity(intent);
			return true;
		}
		catch (android.content.ActivityNotFoundException e) {
			openInlineBrowser(c, "https://twitter.com/" + alias);
		}
		return false;
	}

	// Open Maps of Google Maps
	public static Boolean openMaps(Context c, String daddr, String lat, String lon, Boolean nav) {		
		// If UTF-8 encoding fails, encoded keeps the raw daddr. Encoding turns spaces into plus
		// signs and escapes commas, so "a b,c" becomes "a+b%2Cc".
		String encoded = daddr;
		try {
			encoded = URLEncoder.encode(encoded, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String url;
		// nav is unboxed here, so it must not be null; the two URLs differ only in the nav flag, 1
		// or 0.
		if(nav) {
			url = "http://maps.google.com/maps?f=d&daddr=" + encoded + "&sll=" + lat + "," + lon + "&sspn=0.2,0.1&nav=1";
		} else {
			url = "http://maps.google.com/maps?f=d&daddr=" + encoded + "&sll=" + lat + "," + lon + "&sspn=0.2,0.1&nav=0";
		}

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

		// Targets the maps activity by class name; if it cannot be found, the same URL is sent as
		// a plain VIEW intent that any browser or handler can take.
		intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		try {
			c.startActivity(intent);
			return true;
		}
		catch (android.content.ActivityNotFoundException e) {
			Intent n = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			c.startActivity(n);
		}
		return false;
	}

	// Open E-mail
	public static Boolean openEmail(Context c, String address, String subject) {
		try {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			// EXTRA_EMAIL expects a String array, so the single address is wrapped in one.
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			// The chooser lets the user pick any app that accepts text/plain sends; any exception
			// while starting it becomes a toast and a false result.
			c.startActivity(Intent.createChooser(emailIntent, "Verstuur email"));
			return true;
		}
		catch(Exception e) {
			Toast.makeText(c, "Email niet mogelijk..", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		return false;
	}

	// Open Bel(menu)
	public static Boolean openCall(Context c, String alias) {
		if (alias == null) {
			Toast.makeText(c, "Telefoon momenteel niet beschikbaar.", Toast.LENGTH_SHORT).show();
			return false;
		}
		try {
			// ACTION_DIAL opens the dialer with the number filled in but does not place the call,
			// so no call permission is needed.
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:" + alias));
			c.startActivity(callIntent);
			return true;
		}
		catch(Exception e) {
			Toast.makeText(c, "Bellen niet mogelijk..", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		return false;
	}

	// Open WhatsApp
	public static void openWhatsapp(Context c, String alias) {
		if (alias == null) {
			Toast.makeText(c, "WhatsApp momenteel niet beschikbaar.", Toast.LENGTH_SHORT).show();
			return;
		}
		// No package is set, so any app registered for this scheme may handle the link.
		Uri uri = Uri.parse("whatsapp://send?phone=" + alias);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			c.startActivity(intent);
		}
		catch (android.content.ActivityNotFoundException e) {
			// The web send page comes next; the dialog and clipboard copy below are the last step
			// in the chain.
			try {
				openInlineBrowser(c, "https://api.whatsapp.com/send?phone=" + alias);
			}
			catch (android.content.ActivityNotFoundException e1) {
				AlertDialog.Builder dlgAlert = new AlertDialog.Builder(c);
				dlgAlert.setTitle("WhatsApp");
				dlgAlert.setMessage("WhatsApp telefoonnummer gekopieerd naar klembord. Voeg dit telefoonnummer toe als nieuw contact, open WhatsApp en stuur ons jouw berichtje.")
					.setCancelable(false)
					.setPositiveButton("OK", (dialog, id) -> dialog.cancel());
				AlertDialog alert = dlgAlert.create();
				alert.show();

				ClipboardManager clipboard = (ClipboardManager)c.getSystemService(Context.CLIPBOARD_SERVICE); 
				ClipData clip = ClipData.newPlainText("Telefoonnummer gekopieerd", alias);
				// The copied text is the alias as given, not a link, so the user can paste it into
				// a new contact.
				clipboard.setPrimaryClip(clip);
			}
		}
	}

	public static void openInlineBrowser(Context context, String url) {
		if(url == null) {
			Toast.makeText(context, "Momenteel niet beschikbaar.", Toast.LENGTH_SHORT).show();
			return;
		}
		// Tries a Custom Tab first; ActivityNotFoundException and any other exception both fall
		// back to openSystemBrowser, so the two catch blocks act the same.
		try {
			CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
			customTabsIntent.launchUrl(context, Uri.parse(url));
		}
		catch (ActivityNotFoundException anfEx) {
			openSystemBrowser(context, url);
		}
		catch (Exception otherEx) {
			openSystemBrowser(context, url);
		}
	}

	/**
	 * Last step of the browser chain: a plain VIEW intent, and if that fails for any reason the
	 * user sees the unavailable toast instead of an exception.
	 */
	private static void openSystemBrowser(Context context, String url) {
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context.startActivity(browserIntent);
		}
		catch (ActivityNotFoundException ignored) {
			Toast.makeText(context, "Momenteel niet beschikbaar.", Toast.LENGTH_SHORT).show();
		}
		catch(Exception ignored) {
			Toast.makeText(context, "Momenteel niet beschikbaar.", Toast.LENGTH_SHORT).show();
		}
	}

} // Einde class

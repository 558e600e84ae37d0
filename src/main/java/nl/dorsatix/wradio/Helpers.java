package nl.dorsatix.wradio;

import android.content.Context;

import com.google.android.exoplayer2.Player;

public class Helpers {
    /**
     * Reads the title from the player's current media metadata.
     */
    public static CharSequence GetNowPlaying(Context context, Player player, int defaultStringId, int index, boolean hideData) {
        return GetNowPlaying(context, player.getMediaMetadata().title, defaultStringId, index, hideData);
    }

    // Geeft het deel op positie index van een "x - y" titel terug, of de standaardtekst als er geen titel is
    public static CharSequence GetNowPlaying(Context context, CharSequence mediaTitle, int defaultStringId, int index, boolean hideData) {
        if (mediaTitle == null || mediaTitle.length() == 0) {
            return GetDefaultStringById(context, defaultStringId);
        }
        String title = String.valueOf(mediaTitle);
        if (title.contains(" - ")) {
            // For example, "Artist - Song" splits into ["Artist", "Song"] and "Artist - " into
            // ["Artist", ""]. index must be below the number of parts, or this throws.
            String[] parts = title.split(" - ", -1);
            return parts[index].trim();
        }
        // A title equal to the app name is treated as if there were no title.
        if (title.equals(GetAppName(context))) {
            return GetDefaultStringById(context, defaultStringId);
        }
        // A plain title without a separator becomes null when hideData is set.
        return hideData ? null : title;
    }

    private static String GetDefaultStringById(Context context, int stringId) {
        return context.getResources().getString(stringId);
    }
    private static String GetAppName(Context context) {
        return context.getResources().getString(R.string.app_name);
    }
}

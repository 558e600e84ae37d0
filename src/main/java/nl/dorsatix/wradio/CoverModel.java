/*
 * Holds one track's artist, title and cover bitmap; the image stays null until a download sets it,
 * and null makes the adapter show the placeholder. The no-argument constructor also leaves artist
 * and title null.
 */
package nl.dorsatix.wradio;

import android.graphics.Bitmap;

public class CoverModel {
    private Bitmap image;
    private CharSequence title;
    private CharSequence artist;

    public CoverModel(CharSequence artist, CharSequence title) {
        this.artist = artist;
        this.title = title;
        this.image = null;
    }

    public CoverModel() {
        this.image = null;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public CharSequence getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }
}

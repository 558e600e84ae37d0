/*
 * Pairs a CoverModel with the bitmap fetched for it, carrying CallApi's background result to its
 * UI step, where the bitmap is set on that cover.
 */
package nl.dorsatix.wradio;

import android.graphics.Bitmap;

public class DownloadImageTaskModel
{
    private CoverModel cover;
    private Bitmap bitmap;

    public DownloadImageTaskModel(CoverModel cover, Bitmap bitmap)
    {
        this.cover = cover;
        this.bitmap = bitmap;
    }

    public CoverModel getCover() {
        return cover;
    }

    public void setCover(CoverModel cover) {
        this.cover = cover;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}

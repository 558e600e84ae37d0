/*
 * Fetches a cover image for one artist and title in the background. It form-encodes a token, the
 * artist and the title, POSTs them to the cover API URL (taken from preferences, falling back to a
 * string resource), reads the "source" URL from the JSON reply, then downloads and decodes that
 * image. The activity is held weakly and both steps stop if it is gone or finishing. Every failure
 * returns null and leaves the cover unchanged; on success the bitmap is set on the CoverModel
 * passed in and the activity's adapter redraws.
 */
package nl.dorsatix.wradio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CallApi extends AsyncTask<CoverModel, Void, DownloadImageTaskModel> {
    private final WeakReference<MainActivity> activityReference;

    // only retain a weak reference to the activity
    public CallApi(MainActivity context) {
        this.activityReference = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected DownloadImageTaskModel doInBackground(CoverModel... params) {
        MainActivity activity = activityReference.get();

        if (activity == null || activity.isFinishing()) {
            return null;
        }

        // Only the first CoverModel passed to execute is used.
        CoverModel cover = params[0];
        JSONParser jsonParser = new JSONParser("useragent");
        // LinkedHashMap keeps insertion order, so the body always reads token, then artist, then
        // title.
        Map<String, Object> postDataParams = new LinkedHashMap<>();

        postDataParams.put("token", activity.COVER_API_TOKEN);
        postDataParams.put("artist", cover.getArtist());
        postDataParams.put("title", cover.getTitle());

        try {
            StringBuilder result = new StringBuilder();

            // Builds a form-encoded body with '&' between pairs and both key and value
            // URL-encoded; artist "A B" becomes artist=A+B, and a null value becomes the text
            // "null" through String.valueOf.
            for(Map.Entry<String, Object> entry : postDataParams.entrySet()) {
                if(result.length() != 0)
                    result.append('&');

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append('=');
                result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }

            byte[] postData;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                postData = result.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                postData = result.toString().getBytes("UTF-8");
            }

            String apiUrl = PreferenceManager.getDefaultSharedPreferences(activity)
                    .getString("cover_api_url", activity.getString(R.string.cover_api_url));
            JSONObject jsonObject = jsonParser.getJSONFromUrl(apiUrl, postData, null);

            if (jsonObject == null) {
                return null;
            }

            String source;
            Bitmap bitmap;

            try {
                source = jsonObject.getString("source");
            } catch (JSONException e) {
                return null;
            }

            // decodeStream returns null for data it cannot decode, which still yields a result
            // whose bitmap is null.
            try (InputStream in = new URL(source).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                return null;
            }

            return new DownloadImageTaskModel(cover, bitmap);
        } catch (UnsupportedEncodingException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(DownloadImageTaskModel resultModel) {
        MainActivity activity = activityReference.get();

        if (activity == null || activity.isFinishing()) {
            return;
        }

        super.onPostExecute(resultModel);

        if (resultModel == null) {
            return;
        }

        // Sets the bitmap on the CoverModel given to execute; since CoverAdapter returns
        // POSITION_NONE, notifyDataSetChanged rebuilds every page and the new image appears.
        resultModel.getCover().setImage(resultModel.getBitmap());
        activity.adapter.notifyDataSetChanged();
    }
}

package nl.dorsatix.wradio;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * POSTs a body to a URL and reads the answer as a JSON object. Every failure returns null.
 */
public class JSONParser {
    private final String userAgent;

    public JSONParser(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * A null contentType sends the body as a form, as CallApi builds it.
     */
    public JSONObject getJSONFromUrl(String url, byte[] postData, String contentType) {
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Content-Type", contentType != null ? contentType : "application/x-www-form-urlencoded");

            try (OutputStream out = connection.getOutputStream()) {
                out.write(postData);
            }

            StringBuilder json = new StringBuilder();

            // getInputStream throws for an HTTP error status, which ends in null below
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    json.append(line).append('\n');
                }
            }

            return new JSONObject(json.toString());
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

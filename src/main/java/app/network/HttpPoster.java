package app.network;

import com.dt.otadownloader.constants.ProjectConstants;
import com.dt.otadownloader.logger.DTLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends a form-encoded POST to the update servers and returns the reply body, or null on any
 * failure.
 */
public final class HttpPoster {

    private static final String TAG = HttpPoster.class.getSimpleName();

    private HttpPoster() {
    }

    /**
     * server may come with surrounding blanks and without a scheme (" https://host",
     * "host:8009"); ProjectConstants.PROTOCOL is used where none is given. server and path are
     * joined with exactly one slash. accessKey, when given, goes as a bearer token.
     */
    public static String post(String params, String server, String path, String accessKey) {
        HttpURLConnection connection = null;
        try {
            String base = server.trim();
            if (!base.contains("://")) {
                base = ProjectConstants.PROTOCOL + base;
            }
            String url = base.replaceAll("/+$", "") + "/" + path.replaceAll("^/+", "");

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(ProjectConstants.TIME_OUT_PERIOD);
            connection.setReadTimeout(ProjectConstants.TIME_OUT_PERIOD);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (accessKey != null) {
                connection.setRequestProperty("Authorization", "Bearer " + accessKey);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params.getBytes(StandardCharsets.UTF_8));
            }

            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                return body.toString(StandardCharsets.UTF_8.name());
            }
        } catch (Exception e) {
            DTLog.e(TAG, "POST to " + path + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

/*
 * A service that, once accepts has stored its AppContext, starts FetchTask on a new thread for
 * each fetchAsync call. It also offers a blocking HTTP GET, fetchUrl, which returns the response
 * body, or an empty string on a non-200 status or any exception.
 */
package app.call;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class UrlFetcher extends BaseService implements Listener {
    /** Kept for FetchTask, which reads the gateway address from the settings. */
    AppContext context;

    /**
     * Stores the context for later fetch tasks and accepts every context.
     */
    @Override
    public final boolean accepts(AppContext appContext) {
        this.context = appContext;
        return true;
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }

    public static String fetchUrl(String urlString) {
        String str;
        String content = "";
        HttpURLConnection conn = null;

        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            // Any status other than 200 skips reading and falls through to return "".
            if (conn.getResponseCode() == 200) {
                try (InputStream is = conn.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    // The body is read to its end, whatever its length and however it arrives.
                    int len;
                    while ((len = is.read(buf)) != -1)
                        body.write(buf, 0, len);
                    // The bytes are decoded with the platform default charset.
                    str = new String(body.toByteArray());
                }
                return str;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            // The connection is released on every path, including after an exception.
            if (conn != null)
                conn.disconnect();
        }
        return content;
    }

    @Override
    public final void fetchAsync(String countryCode, CallSession session, CallHistoryProvider provider) {
        // Returns at once; each call runs its own FetchTask on a fresh thread.
        new Thread(new FetchTask(this, session, countryCode, provider)).start();
    }
}

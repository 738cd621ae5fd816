package app.call;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class UrlFetcher extends BaseService implements Listener {
    /** Kept for FetchTask, which reads the gateway address from the settings. */
    AppContext context;

    @Override
    public final boolean accepts(AppContext appContext) {
        this.context = appContext;
        return true;
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }

    /**
     * This returns the body only on HTTP 200. Any other code or any exception gives the empty
     * string.
     */
    public static String fetchUrl(String urlString) {
        String str;
        String content = "";

        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            if (conn.getResponseCode() == 200) {
                InputStream is = conn.getInputStream();
                byte[] buf = new byte[1024];
                // A single read into a 1024-byte buffer means at most 1024 bytes are returned.
                int len = is.read(buf);
                str = new String(buf, 0, len);
                is.close();
                conn.disconnect();
                return str;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return content;
    }

    @Override
    public final void fetchAsync(String url, CallSession session, CallHistoryProvider provider) {
        // The fetch runs on a new thread, and this method returns at once.
        new Thread(new FetchTask(this, session, url, provider)).start();
    }
}

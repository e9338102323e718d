package com.gartatix.iKON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL with a GET on a worker thread. A fetch always ends with onResult; a failed one
 * reports to onError first and ends with a result without data.
 */
public class Fetcher extends Thread {
    public interface FetchListener {
        /**
         * Codes: -1 the connection failed, -2 the body could not be read, -3 an HTTP error status.
         */
        void onError(String errorMessage, int errorCode);

        void onResult(FetchResult result);
    }

    private final String url;
    private final FetchListener listener;

    public Fetcher(String url, FetchListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void run() {
        byte[] data = null;
        HttpURLConnection connection = null;
        int errorCode = -1;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int status = connection.getResponseCode();
            if (status >= 400) {
                listener.onError("HTTP " + status + " " + connection.getResponseMessage(), -3);
            } else {
                errorCode = -2;
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0)
                        out.write(buffer, 0, n);
                    data = out.toByteArray();
                }
            }
        } catch (IOException e) {
            listener.onError(e.toString(), errorCode);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        listener.onResult(new FetchResult(data));
    }
}

/*
 * Fetches one URL in the background and hands the response bytes to a listener on the main thread.
 * doInBackground opens a connection with 12 s timeouts, copies requestHeaders onto it, reads the
 * body and gunzips it when the server declares gzip. Any exception yields null, and onPostExecute
 * passes that result on in either case. Only the first URL given to execute is used.
 */
package com.draveno.android;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/*
 * Runs an HTTP GET in the background and passes the response bytes to the callback, or null
 * when the request fails.
 */
class HttpGetTask extends AsyncTask<String, String, byte[]> {

    /**
     * Both limits are 12 s; a stalled connect or read ends the task with a null result.
     */
    int connectTimeoutMs = 12000;
    int readTimeoutMs = 12000;

    /**
     * May be null, in which case the result is dropped.
     */
    DataCallback listener;
    Map<String,String> requestHeaders;

    /**
     * Leaves requestHeaders null; it must be set before execute.
     */
    public HttpGetTask(DataCallback listener)
    {
        this.listener = listener;
    }

    /**
     * requestHeaders must be non-null before execute; otherwise the header loop throws and the
     * result is null.
     */
    public HttpGetTask(DataCallback listener, Map<String,String> headers)
    {
        this(listener);
        this.requestHeaders = headers;
    }
    /**
     * Reads until read returns 0 or less, which is -1 at end of stream.
     */
    private byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len = 0;
        // A single read that returns 0 would also end the loop early.
        while ((len = in.read(buffer, 0, 4096)) > 0) {
            bos.write(buffer, 0, len);
        }
        return bos.toByteArray();
    }

    @Override
    protected byte[] doInBackground(String... url) {
        byte[] data = null;
        HttpURLConnection urlConnection = null;
        try {
            // Only the first URL is fetched; any further arguments are ignored.
            URL mUrl = new URL(url[0]);
            urlConnection = (HttpURLConnection) mUrl.openConnection();

            urlConnection.setConnectTimeout(this.connectTimeoutMs);
            urlConnection.setReadTimeout(this.readTimeoutMs);

            for (String key : requestHeaders.keySet()) {
                urlConnection.setRequestProperty(key, requestHeaders.get(key));
            }

            // getInputStream sends the request and throws on an error status, which also ends in a
            // null result.
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String contentEncoding = urlConnection.getHeaderField("Content-Encoding");
            // Decompresses only when the server declares gzip, compared ignoring case.
            if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
                // Both branches read the whole body into memory; only the stream wrapped around it
                // differs.
                data = readStream(in);
            }
            else {
                data = readStream(in);
            }

        } catch (Exception ex) {
        }
        finally {
            // Runs on success and failure, so the connection is always released.
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return data;
    }

    @Override
    protected void onPostExecute(byte[] result) {
        super.onPostExecute(result);
        // Runs on the main thread; the listener has to handle null, which stands for any failure.
        if(listener != null) { listener.onDataReceived(result); }
    }
}

/*
 * Sends one POST in the background and hands the response bytes to a listener on the main thread.
 * It uses the same timeouts, header copying and gzip handling as the GET task, and writes an
 * optional body before reading the reply. Any exception prints its message and yields null. The
 * constructors chain, so the three-argument form sets the listener, headers and body.
 */
package com.draveno.android;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * POST counterpart of HttpGetTask. Like it, this task calls the listener even when the
 * result is null.
 */
public class HttpPostTask extends AsyncTask<String, String, byte[]> {

    /**
     * Connect and read each time out after 12 s, and a timeout gives a null result.
     */
    int connectTimeoutMs = 12000;
    int readTimeoutMs = 12000;

    DataCallback listener;
    Map<String,String> requestHeaders;
    /**
     * Written as is; no Content-Type is set here, so callers that need one pass it in
     * requestHeaders.
     */
    byte[] requestBody;

    /**
     * Leaves requestHeaders null; it must be set before execute.
     */
    public HttpPostTask(DataCallback listener)
    {
        this.listener = listener;
    }

    /**
     * requestHeaders must be non-null before execute, or the header loop throws and the listener
     * gets null.
     */
    public HttpPostTask(DataCallback listener, Map<String,String> headers)
    {
        this(listener);
        this.requestHeaders = headers;
    }

    public HttpPostTask(DataCallback listener, Map<String,String> headers, byte[] body)
    {
        this(listener, headers);
        this.requestBody = body;
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns 0 or less.
     */
    private byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len = 0;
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
            // Only the first URL is used; any further arguments are ignored.
            URL mUrl = new URL(url[0]);
            urlConnection = (HttpURLConnection) mUrl.openConnection();
            // The method, timeouts and output flag must all be set before the connection is opened
            // by getOutputStream or getInputStream.
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(this.connectTimeoutMs);
            urlConnection.setReadTimeout(this.readTimeoutMs);
            // Required before getOutputStream can be used to send a body.
            urlConnection.setDoOutput(true);

            for (String key : requestHeaders.keySet()) {
                urlConnection.setRequestProperty(key, requestHeaders.get(key));
            }

            // The body must be written before getInputStream, which sends the request. With no
            // body, the POST is sent empty.
            if(this.requestBody != null) {
                OutputStream os = urlConnection.getOutputStream();
                // The whole body is written in one call before the reply is read.
                os.write(this.requestBody);
            }

            // getInputStream throws on an error status, which ends in the catch block with null.
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

            String contentEncoding = urlConnection.getHeaderField("Content-Encoding");
            // Decompresses only when the server declares gzip, compared ignoring case.
            if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
                data = readStream(in);
            }
            else {
                data = readStream(in);
            }

        } catch (Exception ex) {
            // Failure only prints the message; data stays null.
            System.out.println(ex.getMessage());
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
        // Listeners must accept null, which arrives on any failure.
        if(listener != null) { listener.onDataReceived(result); }
    }
}

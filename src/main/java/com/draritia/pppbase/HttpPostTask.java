/*
 * Sends the first request's JSON as a UTF-8 POST body on a background thread and gathers the whole
 * reply in memory. On the UI thread it passes that reply to onDownloadStep. If any step threw, the
 * exception was already logged and onAborted is called instead.
 */
package com.draritia.pppbase;

import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a JSON object and hands the reply to the listener's onDownloadStep, or calls onAborted
 * when the post fails.
 */
public class HttpPostTask extends AsyncTask<HttpPostTask.PostRequest, Void, ByteArrayOutputStream> {

    /**
     * An inner class, so it is built through an HttpPostTask instance; a bad address fails here
     * with MalformedURLException, before the task runs.
     */
    class PostRequest {
        URL url;
        JSONObject json;

        PostRequest(String url, JSONObject json) throws MalformedURLException {
            this.url = new URL(url);
            this.json = json;
        }
    }

    private final UpdateListener listener;

    HttpPostTask(UpdateListener listener) {
        this.listener = listener;
    }

    @Override
    protected ByteArrayOutputStream doInBackground(PostRequest... requests) {
        HttpURLConnection connection = null;
        try {
            // Only requests[0] is sent; any further requests are ignored.
            connection = (HttpURLConnection) requests[0].url.openConnection();
            // Timeouts are in milliseconds: 15 s to connect and 60 s for each read; exceeding
            // either throws and ends in onAborted.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(requests[0].json.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // HttpURLConnection throws an IOException here for status codes of 400 and above, so
            // an error reply also leads to onAborted rather than onDownloadStep.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    reply.write(buffer, 0, count);
                }
            }
            return reply;
        } catch (Exception e) {
            listener.logException(e);
            return null;
        } finally {
            // Runs after both success and failure, so the connection is released either way.
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(ByteArrayOutputStream reply) {
        if (reply == null) {
            listener.onAborted();
        } else {
            listener.onDownloadStep(reply);
        }
    }
}

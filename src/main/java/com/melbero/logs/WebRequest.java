/*
 * Uploads a text as a multipart/form-data POST from a thread that starts itself in its
 * constructor, so creating the object begins the upload. responseCode stays -1 until the server
 * answers, and also when the request fails.
 */
package com.melbero.logs;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Small HTTP helpers of the logs screen.
 */
public class WebRequest {

    /**
     * Starts itself and POSTs the text as one file (multipart/form-data) to the URL.
     */
    public static class UploadStringThread extends Thread {
        private final String content_, fileName_, url_;
        public int responseCode = -1;

        public UploadStringThread(String content, String fileName, String url) {
            content_ = content;
            fileName_ = fileName;
            url_ = url;
            start();
        }

        @Override
        public void run() {
            // The boundary includes the current time, which makes it unlikely to appear inside the
            // log text.
            String boundary = "----LogsBoundary" + System.currentTimeMillis();
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url_).openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                out.writeBytes("--" + boundary + "\r\n");
                out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName_ + "\"\r\n");
                out.writeBytes("Content-Type: text/plain\r\n\r\n");
                // The content is written as UTF-8 bytes between the part headers and the closing
                // boundary line.
                out.write(content_.getBytes("UTF-8"));
                out.writeBytes("\r\n--" + boundary + "--\r\n");
                out.close();
                // getResponseCode completes the request and waits for the answer; any failure goes
                // to the catch block and leaves -1.
                responseCode = conn.getResponseCode();
                LogsManager.LogInfo("Log upload to " + url_ + ": " + responseCode);
                conn.disconnect();
            } catch (Exception e) {
                LogsManager.LogError("Log upload failed: " + e.getMessage());
            }
        }
    }
}

/*
 * Escapes text for JSON strings and posts JSON bodies to the backend; postJson reports failures as
 * -1 instead of throwing, so callers only need to check the returned code.
 */
package com.seldarix.anticheat;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Minimal JSON-over-HTTP client for the backend. */
final class Net {

    private static final int CONNECT_TIMEOUT_MS = 3_000;
    private static final int READ_TIMEOUT_MS = 5_000;

    /** Escapes s for use inside a JSON string; null gives "". */
    static String esc(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    /** POSTs json to backend + path and returns the HTTP status, or -1 when the request fails. */
    static int postJson(String backend, String path, String json) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(backend + path).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Codes of 400 and up carry their body on the error stream, and getErrorStream may
            // return null, hence the check below.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) in.close();
            return code;
        } catch (Throwable t) {
            // Catching Throwable maps a malformed URL, a refused connection and a timeout alike to
            // -1.
            return -1;
        } finally {
            // Runs on both success and failure, releasing the connection whenever one was opened.
            if (conn != null) conn.disconnect();
        }
    }
}

/*
 * Sends a URL-encoded form as an HTTP POST and returns the response body as a UTF-8 string. The
 * form is built and encoded first, then written with a fixed length. Once opened, the connection
 * is disconnected in the finally block whether the call returns or throws.
 */
package com.mirevo.gamecenter.netconnect.util;

import com.mirevo.gamecenter.netconnect.NetConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtil {

    /**
     * Form POST of params (null values skipped) to url.
     * Returns the body of an HTTP 200 answer; throws IOException otherwise.
     */
    public static String doHttpPost(Map<String, String> params, String url) throws IOException {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                // The separator goes only between pairs, so skipped null entries leave no stray
                // '&'; e.g. a map iterating a="x y", b=null, c="1" becomes "a=x+y&c=1".
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }
        byte[] body = form.toString().getBytes("UTF-8");

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(NetConfig.CONNECT_TIMEOUT);
            connection.setReadTimeout(NetConfig.READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The body length is known up front, so a fixed-length stream sends it with a
            // Content-Length header instead of buffering the whole request.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int code = connection.getResponseCode();
            // Any status other than 200, other 2xx codes included, becomes an IOException carrying
            // the code and URL, and the body is not read.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                // Reads in 4 KB chunks until end of stream, so a body of any length is collected
                // before it is decoded as UTF-8.
                while ((n = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                return buffer.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}

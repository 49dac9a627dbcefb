/*
 * Performs an HTTP GET that sends a token header and returns the body as a string, throwing on any
 * status other than 200. The connection is wrapped for Firebase Performance monitoring.
 */
package com.renraria.android3.utilities;

import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public abstract class HttpHelper {
    /**
     * Reads the whole stream as UTF-8 in chunks of up to 1024 chars until read returns -1.
     */
    private static String stringFromInputStream(InputStream in) throws IOException {
        StringBuilder out = new StringBuilder();
        char[] buffer = new char[1024];
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        int bytesRead;
        while ((bytesRead = reader.read(buffer, 0, buffer.length)) >= 0) {
            out.append(buffer, 0, bytesRead);
        }
        return out.toString();
    }

    public static String httpGet(String uuid, String endpoint) throws Exception {
        URL url = new URL(endpoint);
        HttpURLConnection connection =  (HttpURLConnection)FirebasePerfUrlConnection.instrument(url.openConnection());
        connection.setRequestProperty("token",uuid);
        connection.setConnectTimeout(45 * 1000);
        connection.setReadTimeout(30 * 1000);
        connection.setDoInput(true);

        // Any status other than 200, including other 2xx codes, disconnects and throws with the
        // code in the message, and no body is read.
        int responseCode = connection.getResponseCode();
        if (responseCode != 200) {
            connection.disconnect();
            throw new Exception("Got error code " + responseCode + " from server");
        }
        String response = stringFromInputStream(connection.getInputStream());
        connection.disconnect();
        Log.d("HTTP","Token received");
        return response;
    }



    public class TokenResponse {
        String accessToken;
    }
}

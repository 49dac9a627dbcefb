/*
 * Keeps one preflight authorization result in memory and persists it as a Java properties file
 * between runs. save always writes status and expiration, and writes apiKey and clientId only when
 * they are set. load reads them back, parsing status by its enum name and expiration as a long. It
 * changes the fields only after both parses succeed. A caller sets the fields and calls save, then
 * calls load on a later run before reading them.
 */
package com.draradex.android.sdk.preflight;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The preflight result kept between runs: status, expiry (epoch seconds) and the credentials it
 * was obtained for.
 */
public class AuthStore {

    public enum AuthStatus {
        AUTHORIZED,
        NOT_AUTHORIZED,
        UNKNOWN
    }

    /**
     * Stays UNKNOWN until a successful load or setStatus replaces it.
     */
    private AuthStatus status = AuthStatus.UNKNOWN;
    private long expiration;
    private String apiKey;
    private String clientId;

    public AuthStatus getStatus() {
        return status;
    }

    public void setStatus(AuthStatus status) {
        this.status = status;
    }

    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Returns false, leaving the fields as they are, when the file is missing or unreadable.
     */
    public boolean load(String path) {
        Properties properties = new Properties();

        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);

            // A missing "status" makes valueOf throw NullPointerException and an unknown name
            // makes it throw IllegalArgumentException; a missing or non-numeric "expiration" makes
            // parseLong throw NumberFormatException. All of these are caught below, so a damaged
            // file leaves every field unchanged.
            AuthStatus status = AuthStatus.valueOf(properties.getProperty("status"));
            long expiration = Long.parseLong(properties.getProperty("expiration"));

            // Assigned only after both parses have succeeded, so the fields are never left half
            // updated.
            this.status = status;
            this.expiration = expiration;
            // A key that is absent from the file comes back as null and overwrites any value held
            // before.
            this.apiKey = properties.getProperty("apiKey");
            this.clientId = properties.getProperty("clientId");

            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public void save(String path) {
        Properties properties = new Properties();
        properties.setProperty("status", String.valueOf(status));
        properties.setProperty("expiration", String.valueOf(expiration));

        // Properties rejects null values, so an unset key is left out and load later reads it back
        // as null.
        if (apiKey != null) {
            properties.setProperty("apiKey", apiKey);
        }

        if (clientId != null) {
            properties.setProperty("clientId", clientId);
        }

        try (OutputStream out = new FileOutputStream(path)) {
            properties.store(out, null);
        } catch (IOException e) {
            // A write failure is only printed; the caller is not told and the file may be missing
            // or partly written.
            e.printStackTrace();
        }
    }
}

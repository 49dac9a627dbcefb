/*
 * Keeps a locally stored authorization status for the SDK and refreshes it from a remote preflight
 * endpoint in the background. configure must succeed before anything else does work: it binds a
 * RequestPayload, loads the saved AuthStore record and resets that record when the stored key or
 * client id no longer match. checkAuthorization answers from the stored status and, when asked to
 * consult the server, hands refreshTask to a single-thread executor. That task posts the payload,
 * maps the response code to a status and saves it. The requestRunning flag is set to 1 on submit
 * and back to 0 when the task ends, so at most one refresh is queued or running.
 */
package com.draradex.android.sdk.preflight;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.DataOutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

public class PreflightChecker {

    /**
     * Path of the saved status record, built from the SDK directory plus the fixed file name
     * ps.adx.
     */
    private String storeKey;
    private boolean configured;
    private AuthStore authStore;
    private RequestPayload requestInfo;

    private URL endpointUrl;
    private String endpointBase;
    /**
     * 1 while a refresh is submitted or running, 0 otherwise; it is set under the lock in
     * checkAuthorization and cleared by refreshTask without the lock.
     */
    private AtomicInteger requestRunning;
    /**
     * A single worker thread, so refreshes run one after another and never overlap.
     */
    private ExecutorService executor;
    private Runnable refreshTask;

    public PreflightChecker(String sdkDir, boolean useDevApi) {
        configured = false;
        authStore = new AuthStore();
        requestInfo = null;

        storeKey = sdkDir;
        // A separator is appended only when the path doesn't already end in one, so "cache"
        // becomes "cache/ps.adx". An empty directory gives lastIndexOf -1, which equals length
        // minus one, so no slash is added and the key is just "ps.adx".
        if (storeKey.lastIndexOf("/") != storeKey.length() - 1)
            storeKey += "/";
        storeKey += "ps.adx";

        endpointUrl = null;
        String mode = useDevApi ? "dev" : "prod";
        endpointBase = "https://usage.api.draradex.io/" + mode + "/v1/preflight";

        requestRunning = new AtomicInteger(0);
        executor = Executors.newFixedThreadPool(1);
        refreshTask = new Runnable() {
            // POSTs the request payload to the preflight endpoint and stores the resulting status
            @Override
            public void run() {
                HttpsURLConnection connection = null;
                try {
                    // Returns quietly before configure has set requestInfo, which the lines below
                    // dereference.
                    if (!configured)
                        return;

                    // Built on the first run with the client id as a query parameter, then reused
                    // for every later refresh.
                    if (endpointUrl == null) {
                        String dynamicEndpoint = endpointBase + "?client_id=" + requestInfo.getClientId();
                        endpointUrl = new URL(dynamicEndpoint);
                    }
                    // The connection is wrapped by the performance-monitoring library so the
                    // request is timed; the cast relies on the https endpoint built above.
                    connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(endpointUrl.openConnection());
                    if (connection == null) {
                        throw new NullPointerException("URL.openConnection() returned null");
                    }
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Connection", "close");
                    connection.setRequestProperty("x-api-key", requestInfo.getApiKey());
                    connection.setUseCaches(false);
                    connection.setConnectTimeout(60000);
                    connection.setReadTimeout(60000);
                    StringWriter sw = new StringWriter();
                    requestInfo.writeJson(sw);
                    String postData = sw.toString();

                    // Content-Length is the byte count of the UTF-8 encoding, which exceeds the
                    // character count when values contain non-ASCII text.
                    byte[] outputInBytes = postData.getBytes("UTF-8");
                    connection.setRequestProperty("Content-Length", Integer.toString(outputInBytes.length));

                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    wr.write(outputInBytes);
                    wr.flush();
                    wr.close();

                    AuthStore.AuthStatus nextStatus;
                    // getResponseCode sends the request and waits for the answer, bounded by the
                    // 60-second timeouts set above.
                    int status = connection.getResponseCode();
                    // Only 204 and 403 give a definite answer. Every other code, including 400,
                    // 404 and 415, leaves the status UNKNOWN, so a later server check submits
                    // another request.
                    switch (status) {
                        case 204:
                            nextStatus = AuthStore.AuthStatus.AUTHORIZED;
                            break;
                        case 403:
                            nextStatus = AuthStore.AuthStatus.NOT_AUTHORIZED;
                            break;
                        case 404:
                        case 415:
                        case 400:
                        default:
                            nextStatus = AuthStore.AuthStatus.UNKNOWN;
                            break;
                    }

                    authStore.setStatus(nextStatus);
                    // Expiration is refreshed only on success; other outcomes keep the previous
                    // value.
                    if (status == 204) {
                        String heyYaCachDis = connection.getHeaderField("Expires");
                        long expiresUt = parseExpiresHeader(heyYaCachDis);
                        authStore.setExpiration(expiresUt);
                    }
                    authStore.save(storeKey);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (connection != null)
                            connection.disconnect();
                    } finally {
                        // The nested finally clears the flag even if disconnect throws; without it
                        // checkAuthorization would never submit another refresh.
                        requestRunning.set(0);
                    }
                }
            }
        };
    }

    /**
     * After the first success this always returns true and ignores later payloads. An invalid
     * payload returns false and leaves the checker unconfigured, so the refresh task and
     * checkAuthorization stay inactive.
     */
    public boolean configure(RequestPayload requestInfo) {
        if (configured) {
            return true;
        }

        if (!requestInfo.isValid()) {
            return false;
        }

        this.requestInfo = requestInfo;
        authStore.setApiKey(requestInfo.getApiKey());

        // The saved record is discarded when it can't be loaded or belongs to a different API key
        // or client id. Otherwise its status and expiration carry over, so a restart keeps a
        // still-valid authorization.
        boolean reset = !authStore.load(storeKey) ||
                !this.requestInfo.getApiKey().equals(authStore.getApiKey()) ||
                !this.requestInfo.getClientId().equals(authStore.getClientId());

        if (reset) {
            // Status UNKNOWN makes the next checkAuthorization(true) call submit a request.
            authStore.setStatus(AuthStore.AuthStatus.UNKNOWN);
            authStore.setExpiration(1444694402L);
            authStore.setClientId(this.requestInfo.getClientId());
            authStore.setApiKey(this.requestInfo.getApiKey());
            authStore.save(storeKey);
        }

        this.configured = true;
        return true;
    }

    /**
     * Returns true at once when the stored status is AUTHORIZED and its expiration, in epoch
     * seconds, is still ahead. In every other configured case the result is true exactly when the
     * stored status is not NOT_AUTHORIZED. With checkServer false or a request in flight, that
     * comes from comparing against NOT_AUTHORIZED; otherwise it comes from the demotion to UNKNOWN
     * below. For example, an expired AUTHORIZED record is demoted and saved, a refresh is queued,
     * and true is returned.
     */
    public boolean checkAuthorization(boolean checkServer) {
        synchronized (this) {
            if (!this.configured)
                return false;

            boolean changed = false;
            AuthStore.AuthStatus oldStatus = authStore.getStatus();
            AuthStore.AuthStatus newStatus = AuthStore.AuthStatus.NOT_AUTHORIZED;

            // The do/while(false) runs once and lets break skip the server path.
            do {
                if (!checkServer || requestRunning.get() == 1) {
                    changed = newStatus != oldStatus;
                    break;
                }

                long exp = authStore.getExpiration();
                // Milliseconds are divided down to seconds to match the unit that
                // parseExpiresHeader produces.
                long now = new Date().getTime() / 1000L;

                if (AuthStore.AuthStatus.AUTHORIZED == oldStatus && exp > now) {
                    return true;
                }

                if (AuthStore.AuthStatus.NOT_AUTHORIZED != oldStatus) {
                    authStore.setStatus(AuthStore.AuthStatus.UNKNOWN);
                    authStore.save(storeKey);

                    changed = true;
                }

                // Because this runs under the lock, two callers can't both see 0 and submit twice.
                if (this.configured && requestRunning.get() == 0) {
                    requestRunning.set(1);
                    executor.submit(refreshTask);
                }
            } while (false);

            return changed;
        }
    }


    /**
     * Reads an HTTP-date header as epoch seconds in GMT. If the text doesn't parse, the expiration
     * falls back to 24 hours from now. At 1,000,000,000,000 ms that is (1,000,000,000,000 +
     * 86,400,000) / 1000 = 1,000,086,400. A new SimpleDateFormat is made per call because that
     * class isn't thread-safe.
     */
    static long parseExpiresHeader(String expiresHeader) {
        long expires;
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date gmtTime = fmt.parse(expiresHeader);
            expires = gmtTime.getTime()/1000;
        } catch (ParseException e) {
            expires = (System.currentTimeMillis() + 24 * 60 * 60 * 1000) / 1000;
        }

        return expires;
    }

}

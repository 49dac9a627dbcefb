/*
 * Checks that the location provider API refuses to start under a plain Robolectric Application
 * whose manifest carries no client credentials. The test passes only if getInstance throws the SDK
 * runtime exception with status 401 and the exact message naming the missing CLIENT_ID meta-data.
 * Any other exception type escapes the catch and fails the test.
 */
package com.draradex.android.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.draradex.android.sdk.DraradexSdkRuntimeException;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// The engine runs under any Application; the app's own one is not needed here.
@Config(application = Application.class)
public class DraradexLocationProviderApiTest {

    /** The licence check stays in force: the manifest holds no CLIENT_ID/API_KEY, so the API is refused. */
    @Test
    public void getInstanceStopsAtTheLicenceCheck() {
        try {
            DraradexLocationProviderApi.getInstance(RuntimeEnvironment.getApplication());
            // This line runs only if getInstance returned normally, so a disabled check fails here
            // instead of passing silently.
            fail("getInstance passed the licence check");
        } catch (DraradexSdkRuntimeException e) {
            assertEquals(401, e.getStatusCode());
            assertEquals("Authentication error: meta-data [com.draradex.android.sdk.CLIENT_ID] not set in AndroidManifest.xml", e.getMessage());
        }
    }
}

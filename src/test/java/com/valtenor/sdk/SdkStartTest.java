/*
 * Runs the main path once: start with the token the server's seed holds, wait for purring, check
 * the verified status, the server's app name and an empty error list, then call stopPurring and
 * check that the service is gone and the status is stopped.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    @Rule
    public final SdkTestHost host = new SdkTestHost();

    @Test
    public void startingWithTheSeededTokenPurrsWithTheServersAppUntilStopPurring() {
        host.start(SdkTestHost.SEEDED_TOKEN);
        host.waitUntilPurring();
        assertEquals(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED, ValteNorSDK.getAppTokenVerificationStatus());
        assertEquals(host.api.objects("apps").get(0).get("name").getAsString(), ValteNorSDK.getCurrentApp().getName());
        // loggedErrors also counts stack traces printed to System.err, so an exception a catch
        // swallowed fails this check too.
        assertEquals(List.of(), host.loggedErrors());

        host.stop();
        assertNull("stopPurring asked the system to stop the service", host.service());
        assertFalse(ValteNorSDKService.isRunning());
        assertEquals(ValteNorSDK.BCStatus.BC_STATUS_STOPPED_PURRING, ValteNorSDK.getStatus());
    }
}

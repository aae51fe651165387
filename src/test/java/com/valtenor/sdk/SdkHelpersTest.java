/*
 * Checks the SDK's static helper calls under Robolectric, each test driving the SDK through the
 * SdkTestHost rule. Device-state checks read the shadowed connectivity, location and Bluetooth
 * services. Identifiers are compared with what the host's API server recorded in headers and
 * posted events. Keystore encryption is round-tripped per alias, stored credentials are followed
 * across a service destroy and restart into the Authorization header, and per-type log levels are
 * matched against ShadowLog tags.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SdkHelpersTest {
    /**
     * Before each test the rule starts the API server and prepares the device; after it, the rule
     * stops what still runs and resets the SDK's statics.
     */
    @Rule
    public final SdkTestHost host = new SdkTestHost();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void networkLocationAndBluetoothChecksAnswerFromTheDevicesState() {
        // All three answers are true only because the host turned Bluetooth and location on and
        // left Robolectric's default connected network.
        assertTrue(ValteNorSDK.isNetworkReachable(app));
        assertTrue(ValteNorSDK.isLocationAuthorized(app));
        assertTrue(ValteNorSDK.isBluetoothEnabled());

        // A DISCONNECTED active network replaces the default connected one, so reachability must
        // now answer false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        assertFalse(ValteNorSDK.isNetworkReachable(app));
        assertFalse(ValteNorSDK.isLocationAuthorized(app));
        assertFalse(ValteNorSDK.isBluetoothEnabled());
    }

    @Test
    public void theIdentifiersAnAppReadsAreTheOnesTheSdkSendsInHeadersAndEvents() {
        host.start(SdkTestHost.SEEDED_TOKEN);
        host.waitUntilPurring();
        String installation = ValteNorSDK.getInstallationIdentifier(app);
        assertNotNull(installation);
        // Each request carries the same installation header, so the set of received values
        // collapses to the one identifier the app reads back.
        assertEquals(Set.of(installation), new HashSet<>(host.api.received("X-BC-InstallationID")));

        // runSDK sets the running flag before the start callbacks wire the event manager (a worker thread)
        host.waitUntil("the event manager started", () -> BCEventManager.getInstance().mSiteManagerInternal != null);
        ValteNorSDK.setDeviceIdentifier(app, "kiosk-7");
        assertEquals("kiosk-7", ValteNorSDK.getDeviceIdentifier(app));
        BCEvent event = new BCEvent();
        event.setEventID(UUID.randomUUID().toString());
        event.setEventIdentifier("door-opened");
        // The event is logged only after the event manager is wired, so it is posted rather than
        // lost; the test then polls the events endpoint.
        BCEventManager.getInstance().logEvent(event, BCEventManager.BCEventPriority.BC_EVENT_PRIORITY_HIGH);
        host.waitUntil("the event is posted", () -> !host.api.objects("events").isEmpty());
        // The first posted event carries the identifier set above as deviceUUID, and setting it
        // leaves the installation identifier unchanged.
        assertEquals("kiosk-7", host.api.objects("events").get(0).get("deviceUUID").getAsString());
        assertEquals(installation, ValteNorSDK.getInstallationIdentifier(app));
    }

    @Test
    public void aStringEncryptedWithTheKeystoreComesBackOnlyUnderItsAlias() {
        // Sealing uses the key of this alias from the keystore provider the host installs; the
        // result must differ from the plain text.
        String sealed = ValteNorSDK.encryptString(app, "tide-lamp-42", "app.alias");
        assertNotNull(sealed);
        assertNotEquals("tide-lamp-42", sealed);
        assertEquals("tide-lamp-42", ValteNorSDK.decryptString(app, sealed, "app.alias"));
        // Another alias cannot open it: decryptString answers null rather than throwing.
        assertNull(ValteNorSDK.decryptString(app, sealed, "another.alias"));
    }

    @Test
    public void storedCredentialsSurviveAServiceRestartAndReachTheAuthorizationHeader() {
        ValteNorSDK.setCredentialsWithUserName("mara.quill", "tide-lamp-42");
        host.start(SdkTestHost.SEEDED_TOKEN);
        host.waitUntilPurring();
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);
        // No stored preference may hold the password as plain text.
        assertFalse(prefs.getAll().containsValue("tide-lamp-42"));
        host.service().destroy();   // the system ends the service; the app did not stop purring

        // The second start gets no credentials again, so the user name the server reports can come
        // only from what the SDK stored.
        host.start(SdkTestHost.SEEDED_TOKEN);
        host.waitUntilPurring();
        AtomicReference<BCPerson> person = new AtomicReference<>();
        // The callback may run later on another thread, so the person is handed out through an
        // AtomicReference and awaited.
        new BCAccountManager().verifyCredentials(new BCAccountManagerCallback() {
            public void onDidVerifyApp(BCApp app) {}
            public void onDidLogInPerson(BCPerson p) { person.set(p); }
            public void onDidLogOff() {}
            public void onDidFailWithError(BCError error) { throw new AssertionError(error); }
        });
        host.waitUntil("the stand-in knows the user from the header", () -> person.get() != null);
        assertEquals("mara.quill", person.get().getUserName());

        host.stop();
        assertFalse("stopPurring forgets the stored credentials", prefs.contains("ValteNorSDK_USERNAME") || prefs.contains("ValteNorSDK_PASSWORD"));
    }

    @Test
    public void theLogLevelOfATypeDecidesWhichMessagesReachTheAndroidLog() {
        // BCLogManager is a singleton the host does not reset, so the finally block puts the
        // scanner type back to NONE before later tests run.
        try {
            BCLogManager.getInstance().setLogLevel(BCLogManager.BC_LOG_TYPE_SCANNER, BCLogManager.BC_LOG_LEVEL_MEDIUM);
            ValteNorSDK.didEnterForeground();   // a medium message
            ValteNorSDK.isBluetoothEnabled();   // a more message
            // At MEDIUM the medium message appears under the tag made of the level prefix and the
            // class name, and the more detailed one is dropped.
            assertEquals(1, ShadowLog.getLogsForTag("ValteNorMedium_ValteNorSDK").size());
            assertTrue(ShadowLog.getLogsForTag("ValteNorMore_ValteNorSDK").isEmpty());

            BCLogManager.getInstance().setLogLevel(BCLogManager.BC_LOG_TYPE_SCANNER, BCLogManager.BC_LOG_LEVEL_MORE);
            ValteNorSDK.isBluetoothEnabled();
            // At MORE the Bluetooth check logs at INFO with its answer, which is true because the
            // host turned Bluetooth on.
            assertEquals(Log.INFO, ShadowLog.getLogsForTag("ValteNorMore_ValteNorSDK").get(0).type);
            assertEquals("isBluetoothEnabled? true", ShadowLog.getLogsForTag("ValteNorMore_ValteNorSDK").get(0).msg);
        } finally {
            BCLogManager.getInstance().setLogLevel(BCLogManager.BC_LOG_TYPE_SCANNER, BCLogManager.BC_LOG_LEVEL_NONE);
        }
    }
}

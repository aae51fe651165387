/*
 * Covers the branches of the SDK's start as an app meets them: a token the server does not hold,
 * no token, credentials and tokens changed while running, options restored after the system
 * restarts the service, a local token refused when the API is off, and foreground and background
 * changes reaching the scanner and event manager. Token verification and runSDK finish on worker
 * threads after start returns, so each test polls with the host's waitUntil.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.valtenor.sdk.ValteNorSDK.BCAppTokenVerificationStatus;
import com.valtenor.sdk.ValteNorSDK.BCStatus;

/** The branches the SDK's start rests on, as an app meets them. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartBranchesTest {
    @Rule
    public final SdkTestHost host = new SdkTestHost();

    /**
     * Builds the header value the SDK sends, the ValteNor scheme followed by the Base64 of the
     * UTF-8 credential, so that token:user:password can be looked up among the received headers.
     */
    private static String authorization(String credential) {
        return "ValteNor " + Base64.getEncoder().encodeToString(credential.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aTokenTheServerDoesNotHoldIsInvalidAndTheSdkStopsItself() {
        host.start("standin-token-not-held");
        // service() turns null only once the host destroys the service after the SDK asked for its
        // stop, so both conditions together show that the SDK stopped itself after the rejection.
        host.waitUntil("the token is invalid and the SDK stopped itself", () -> host.service() == null
                && ValteNorSDK.getAppTokenVerificationStatus() == BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID);
        assertEquals(BCStatus.BC_STATUS_STOPPED_PURRING, ValteNorSDK.getStatus());
        assertFalse(ValteNorSDKService.isRunning());
    }

    @Test
    public void withoutATokenNothingIsAskedAndTheTokenIsNotProvided() {
        // With a null token the status is settled before start returns, and the empty header list
        // shows that no request went out.
        host.start(null);
        assertEquals(BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_PROVIDED, ValteNorSDK.getAppTokenVerificationStatus());
        assertFalse(ValteNorSDKService.isRunning());
        assertEquals(List.of(), host.api.received("Authorization"));
    }

    @Test
    public void credentialsSetAtRunTimeGoWithTheNextRequestAndA401StopsTheSdk() {
        host.start(SdkTestHost.SEEDED_TOKEN);
        host.waitUntilPurring();

        ValteNorSDK.setCredentialsWithUserName("mara.quill", "tide-lamp-42");
        // Any request will do: loadPlatformTypes makes one, so the new credentials show up in its
        // header.
        BCAccountManager.getInstance().loadPlatformTypes();
        host.waitUntil("a request with the user's credentials", () -> host.api.received("Authorization")
                .contains(authorization(SdkTestHost.SEEDED_TOKEN + ":mara.quill:tide-lamp-42")));

        // a token the server does not hold: the next request carries it, is answered 401 and stops the SDK
        ValteNorSDK.setAppToken("standin-token-not-held");
        BCAccountManager.getInstance().loadPlatformTypes();
        host.waitUntil("the SDK stopped itself", () -> host.service() == null);
        assertTrue(host.api.received("Authorization").contains(authorization("standin-token-not-held:mara.quill:tide-lamp-42")));
        assertFalse(ValteNorSDKService.isRunning());
        assertEquals(BCStatus.BC_STATUS_STOPPED_PURRING, ValteNorSDK.getStatus());
    }

    @Test
    public void optionsReachTheirListenersAndAreRestoredWhenTheSystemRestartsTheService() {
        // The energy-saver strategy is switched off here and must be found again after the
        // restart.
        host.start(SdkTestHost.SEEDED_TOKEN, Map.of(ValteNorSDK.BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY, "false"));
        host.waitUntilPurring();

        // the restarted service has no token and no options given: it finds the stand-in and the option again
        host.restartAfterProcessDeath();
        host.waitUntilPurring();
        // The restored base URL still points at the host's server, so requests after the restart
        // reach it.
        assertEquals(host.api.getBaseUrl(), ServiceLocator.getInstance().getConfiguredTask().getBaseUrl());
        ScheduledBleScanner scanner = (ScheduledBleScanner) ValteNorSDKService.getBLEScanner();
        assertFalse("the scanner, made before the restore, follows the restored option", scanner.adaptiveTiming);

        // setOptions on the running SDK reaches the existing scanner through its option listener,
        // with no restart.
        ValteNorSDK.setOptions(Map.of(ValteNorSDK.BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY, "true"));
        assertTrue(scanner.adaptiveTiming);
    }

    @Test
    public void withoutTheApiADatedLicenceTokenMadeElsewhereIsRefused() {
        // The token is the Base64 of a fixed string; the two options make the SDK judge it locally
        // without the API, and the test expects a refusal.
        String licence = Base64.getEncoder().encodeToString("harbour@@!2099-12-31@@!1".getBytes(StandardCharsets.UTF_8));
        host.start(licence, Map.of(ValteNorSDK.BC_OPTION_USE_API, "false", "BC_OPTION_LOCAL_TOKEN", "true"));
        // Purring never comes here, so the wait is only for the start attempt to end.
        host.waitUntil("the start ended", () -> !ValteNorSDKService.isStartingToPurr());
        assertFalse(ValteNorSDKService.isRunning());
        // The exact error line, code included, must be among the host's collected errors; the full
        // list serves as the failure message.
        assertTrue(host.loggedErrors().toString(), host.loggedErrors().contains("ValteNorSDKService: Stopping SDK 529: app token is invalid."));
    }

    @Test
    public void foregroundAndBackgroundReachTheScannerAndTheEventManager() {
        host.start(SdkTestHost.SEEDED_TOKEN);
        host.waitUntilPurring();
        // runSDK (on the request's worker thread) tells the managers onDidStartService after it purrs
        host.waitUntil("the event manager started", () -> BCEventManager.getInstance().mSiteManagerInternal != null);

        ValteNorSDK.didEnterBackground();
        assertTrue(ValteNorSDKService.getBLEScanner().isBackground());
        BCEvent first = new BCEvent();
        first.setEventID(UUID.randomUUID().toString());
        first.setEventIdentifier("first");
        BCEvent queued = new BCEvent();
        queued.setEventID(UUID.randomUUID().toString());
        queued.setEventIdentifier("queued");
        // a normal event waits up to an hour after the last post (the first event after start posts at once)
        BCEventManager.getInstance().logEvent(first, BCEventManager.BCEventPriority.BC_EVENT_PRIORITY_NORMAL);
        BCEventManager.getInstance().logEvent(queued, BCEventManager.BCEventPriority.BC_EVENT_PRIORITY_NORMAL);

        // Entering the foreground must post the queued normal event within the host's wait bound,
        // well before the hourly post.
        ValteNorSDK.didEnterForeground();
        assertFalse(ValteNorSDKService.getBLEScanner().isBackground());
        host.waitUntil("the queued event posted", () -> host.api.objects("events").stream()
                .anyMatch(e -> e.has("eventIdentifier") && "queued".equals(e.get("eventIdentifier").getAsString())));
    }
}

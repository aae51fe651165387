package com.valtenor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.api.CloudApiStandIn;

/**
 * The shared test host for every test that runs the SDK under Robolectric, used as a JUnit rule:
 * <pre>
 *   &#64;RunWith(RobolectricTestRunner.class)
 *   public class FooTest {
 *       &#64;Rule public final SdkTestHost host = new SdkTestHost();
 *       &#64;Test public void foo() {
 *           host.start(SdkTestHost.SEEDED_TOKEN);          // or start(token, Map of BC_OPTION_* -> String)
 *           host.waitUntilPurring();                        // or startRanging(option/value pairs) to range beacons
 *           ... host.api (the cloud API stand-in), host.service() (the service's ServiceController) ...
 *           host.stop();                                    // optional: the rule stops what still runs
 *       }
 *   }
 * </pre>
 * <ul>
 * <li>Before each test: records every exception uncaught on any thread and what is printed to
 * System.err; starts {@link CloudApiStandIn} on 127.0.0.1, any free port (field {@link #api});
 * prepares the device: Bluetooth adapter on, location mode high accuracy and provider on, the
 * "fused" location provider present and on (the SDK asks it for location updates),
 * ACCESS_FINE/COARSE_LOCATION granted (the network is Robolectric's default: connected); installs
 * {@link AndroidKeyStoreStandIn} as the "AndroidKeyStore" provider.</li>
 * <li>{@link #start}: setOptions (BC_OPTION_API_BASE_URL = the stand-in, then the test's options),
 * {@code ValteNorSDK.startPurringWithAppToken(application, token)} as an app calls it, then the
 * system's part: the intent the call started (ShadowApplication.getNextStartedService) drives
 * ValteNorSDKService through ServiceController create and startCommand; then idles the main looper.
 * It does not wait: token verification and runSDK finish later (use waitUntil).</li>
 * <li>{@link #stop}: {@code ValteNorSDK.stopPurring()}, then the system's part: each stopService
 * request for the service destroys it (onDestroy: stopRunning, ServiceLocator.clear), service() -> null.</li>
 * <li>{@link #startRanging}: start in the foreground, ranging fast, and wait until the service runs;
 * {@link #send}: change the server's data as another client; {@link #locateDevice}: the device's location.</li>
 * <li>{@link #waitUntil}: polls every 10 ms, idling the main looper, at most {@link #TIMEOUT_MS};
 * fails at once when a thread died of an uncaught exception. When the SDK stopped itself
 * (stopService from stopPurring, or stopSelf) it destroys the service as the system does.</li>
 * <li>{@link #restartAfterProcessDeath}: the system restarts the service after the process died.</li>
 * <li>{@link #loggedErrors}: Log.e/wtf lines and stack traces printed by swallowing catches.</li>
 * <li>After each test: stop (or destroy, when the SDK asked for no stop), stops the server,
 * resets the statics the SDK's stop path leaves ({@link #resetStatics}), fails the test if a
 * thread died of an uncaught exception. Singletons outside ServiceLocator (BCEventManager,
 * BCLocalNotificationManager, BCMicroLocationManager, BCLogManager) are not reset, but for the
 * event manager's last post time.</li>
 * </ul>
 */
public final class SdkTestHost extends ExternalResource {
    /** The app token of the seed's one app (stubs/standin/api/seed.json). */
    public static final String SEEDED_TOKEN = "standin-token-5c1e9a7d";
    /** Bounds each wait: long enough for a loaded machine; it costs time only when a test fails. */
    public static final long TIMEOUT_MS = 30000;

    public CloudApiStandIn api;
    private ServiceController<ValteNorSDKService> service;
    private final List<Throwable> uncaught = new ArrayList<>();
    private Thread.UncaughtExceptionHandler previousHandler;
    private final StringBuilder printed = new StringBuilder();
    private PrintStream previousErr;

    /** Copies what is printed to System.err into {@link #printed}. */
    private final class TeeOutputStream extends OutputStream {
        private final OutputStream out;

        TeeOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            synchronized (printed) {
                printed.append(new String(b, off, len, StandardCharsets.UTF_8));
            }
        }
    }

    @Override
    protected void before() throws Throwable {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            synchronized (uncaught) {
                uncaught.add(new AssertionError("uncaught on thread " + thread.getName(), e));
            }
        });
        previousErr = System.err;
        System.setErr(new PrintStream(new TeeOutputStream(previousErr), true));
        api = new CloudApiStandIn(0);
        api.start();
        AndroidKeyStoreStandIn.install();

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.FUSED_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Override
    protected void after() {
        try {
            if (service != null) {
                stop();
            }
            if (service != null) {
                service.destroy();
                service = null;
            }
        } finally {
            api.stop();
            resetStatics();
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
            System.setErr(previousErr);
        }
        failOnUncaught();
    }

    private void failOnUncaught() {
        synchronized (uncaught) {
            if (!uncaught.isEmpty()) {
                throw (AssertionError) uncaught.remove(0);
            }
        }
    }

    /** start(token, no further options). */
    public void start(String token) {
        start(token, new HashMap<>());
    }

    /** Sets the options (the stand-in's base URL first), starts as an app does, then creates and starts the service. */
    public void start(String token, Map<String, String> options) {
        Map<String, String> all = new HashMap<>();
        all.put(ValteNorSDK.BC_OPTION_API_BASE_URL, api.getBaseUrl());
        all.putAll(options);
        ValteNorSDK.setOptions(all);
        Application app = RuntimeEnvironment.getApplication();
        ValteNorSDK.startPurringWithAppToken(app, token);
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            throw new AssertionError("startPurringWithAppToken started no service");
        }
        service = Robolectric.buildService(ValteNorSDKService.class, intent).create();
        service.startCommand(0, 1);
        idle();
    }

    /** stopPurring as an app calls it; destroys the service when the call asked the system to stop it. */
    public void stop() {
        ValteNorSDK.stopPurring();
        destroyIfStopped();
        idle();
    }

    /**
     * Starts with the seeded token in the foreground, ranging fast, with the given option/value pairs
     * laid over, and waits until the service runs: scan windows of 300 ms every 400 ms in every app
     * state, instead of 3 s on / 29.4 s off in background; a beacon exits after more than 3 missed
     * ranging passes (one a second; BC_OPTION_EXIT_MONITOR_MISSES_COUNTER_CUSTOM sets the 3).
     */
    public void startRanging(String... options) {
        Map<String, String> all = new HashMap<>();
        all.put(ValteNorSDK.BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY, "false");
        all.put("BC_OPTION_SCAN_TIME", "300");
        all.put("BC_OPTION_TIME_BETWEEN_SCANS_HIGH_FREQUENCY", "100");
        for (int i = 0; i < options.length; i += 2) {
            all.put(options[i], options[i + 1]);
        }
        ValteNorSDK.didEnterForeground();
        start(SEEDED_TOKEN, all);
        waitUntil("running", ValteNorSDKService::isRunning);
    }

    /** The system's part of a stop: a stopService request for the service, or its stopSelf, destroys it. */
    private void destroyIfStopped() {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        boolean stopRequested = false;
        for (Intent stopped; (stopped = shadowApp.getNextStoppedService()) != null; ) {
            stopRequested |= ValteNorSDKService.class.getName().equals(stopped.getComponent().getClassName());
        }
        if (service != null && (stopRequested || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            service = null;
        }
    }

    /**
     * The system's restart of the sticky service after its process died: the SDK's threads end with
     * the process (stopRunning, no onDestroy), its statics go, SharedPreferences stay; then a new
     * service is created and started by an intent without a token. Idles; does not wait.
     */
    public void restartAfterProcessDeath() {
        // stopRunning also clears what a dying process leaves stored (scheduled local
        // notifications): the preferences are put back as they were
        SharedPreferences prefs = service.get().getSharedPreferences(service.get().getPackageName(), Context.MODE_PRIVATE);
        Map<String, ?> stored = new HashMap<>(prefs.getAll());
        service.get().stopRunning();
        SharedPreferences.Editor editor = prefs.edit().clear();
        stored.forEach((key, value) -> {
            if (value instanceof String) editor.putString(key, (String) value);
            else if (value instanceof Set) editor.putStringSet(key, (Set<String>) value);
            else if (value instanceof Long) editor.putLong(key, (Long) value);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else if (value instanceof Float) editor.putFloat(key, (Float) value);
            else editor.putBoolean(key, (Boolean) value);
        });
        editor.commit();
        resetStatics();
        service = Robolectric.buildService(ValteNorSDKService.class).create();
        service.startCommand(0, 1);
        idle();
    }

    /** The running service's controller, or null when none runs. */
    public ServiceController<ValteNorSDKService> service() {
        return service;
    }

    /**
     * Polls the condition every 10 ms, idling the main looper first and destroying the service when
     * the SDK asked for its stop (stopService, stopSelf), until it holds; fails when
     * a thread died of an uncaught exception, or after TIMEOUT_MS naming what it waited for.
     */
    public void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            idle();
            destroyIfStopped();
            if (condition.getAsBoolean()) {
                return;
            }
            failOnUncaught();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the SDK purrs: its token verified, its service running. */
    public void waitUntilPurring() {
        waitUntil("purring", () -> ValteNorSDK.getStatus() == ValteNorSDK.BCStatus.BC_STATUS_PURRING && ValteNorSDKService.isRunning());
    }

    /** Sends a request to the API stand-in with the app's token, as another client changing the server's data would. */
    public void send(String method, String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(api.getBaseUrl() + "/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "ValteNor " + Base64.getEncoder().encodeToString(SEEDED_TOKEN.getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200) {
            throw new AssertionError(method + " " + path + ": " + connection.getResponseCode());
        }
    }

    /**
     * The app's location provider ("fused") reports the device at the given place, now, 10 m accurate,
     * once the SDK listens to it (a fix before that is only its last known location).
     */
    public void locateDevice(double latitude, double longitude) {
        waitUntil("the SDK listening for locations", () -> !shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .getLocationUpdateListeners(LocationManager.FUSED_PROVIDER).isEmpty());
        Location location = new Location(LocationManager.FUSED_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /** Runs what is due on the main looper (posted results of the SDK's AsyncTasks, receivers). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Errors the SDK reported without throwing: android.util.Log ERROR/ASSERT lines (all threads)
     * and the first line of each stack trace printed to System.err (a catch that printStackTrace) since the test began.
     */
    public List<String> loggedErrors() {
        List<String> errors = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type >= Log.ERROR) {
                errors.add(item.tag + ": " + item.msg + (item.throwable != null ? " " + item.throwable : ""));
            }
        }
        synchronized (printed) {
            String[] lines = printed.toString().split("\\R");
            for (int i = 0; i + 1 < lines.length; i++) {
                // not Android's reports of a database an earlier test's service left open: they
                // come at any later garbage collection, in whichever test runs then
                if (!lines[i].startsWith("\tat ") && lines[i + 1].startsWith("\tat ")
                        && !lines[i].startsWith("java.lang.Throwable: Explicit termination method")) {
                    errors.add(lines[i]);
                }
            }
        }
        return errors;
    }

    /**
     * Statics that outlive a test (JVM-wide) and that the SDK's own stop path (onDestroy:
     * stopRunning, ServiceLocator.clear) leaves set: the service's flags (running, starting,
     * stopping, verifying, token invalid, pending foreground/background) and its BLE scanner; and
     * the ServiceLocator's singletons (Configurator with its options, account manager, ...) when
     * no service was destroyed; the location the last nearby-sites fetch was made for; the time
     * BCEventManager last posted events (its stop keeps it, a new process has none). The
     * service-callback registry stays: singletons register once.
     */
    private static void resetStatics() {
        try {
            for (Field field : ValteNorSDKService.class.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
                    field.setAccessible(true);
                    if (field.getType() == Boolean.class || field.getType() == boolean.class) {
                        field.set(null, false);
                    } else if (field.getType() == BaseBleScanner.class) {
                        field.set(null, null);
                    }
                }
            }
            Field lastPosted = BCEventManager.class.getDeclaredField("mLastPostedEvents");
            lastPosted.setAccessible(true);
            lastPosted.set(BCEventManager.getInstance(), null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ServiceLocator.getInstance().clear();
        SiteLocationUpdater.setLastLocation(null);
    }
}

package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.valtenor.sdk.ValteNorSDK;
import com.valtenor.sdk.ValteNorSDKService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Map;

import standin.api.CloudApiStandIn;

/**
 * The README's example (run it with {@code mvn -B -q test -Pexample}): an app starts the SDK with
 * its app token against the cloud API stand-in, under Robolectric as Android's stand-in, and
 * prints the status and the verified app's name. Robolectric runs it as a test class; the
 * system's part (starting and destroying the service the SDK asks for, the main looper, a
 * Bluetooth adapter that is on) is done here by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        CloudApiStandIn api = new CloudApiStandIn(0);
        api.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        // the app's part
        ValteNorSDK.setOptions(Map.of(ValteNorSDK.BC_OPTION_API_BASE_URL, api.getBaseUrl()));
        ValteNorSDK.startPurringWithAppToken(app, "standin-token-5c1e9a7d");

        // the system's part: start the service the SDK asked for, run the main looper until it purrs
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<ValteNorSDKService> service = Robolectric.buildService(ValteNorSDKService.class, intent).create();
        service.startCommand(0, 1);
        long end = System.currentTimeMillis() + 10000;
        while (ValteNorSDK.getStatus() != ValteNorSDK.BCStatus.BC_STATUS_PURRING && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("status: " + ValteNorSDK.getStatus());
        System.out.println("app: " + (ValteNorSDK.getCurrentApp() != null ? ValteNorSDK.getCurrentApp().getName() : null));

        ValteNorSDK.stopPurring();
        service.destroy();
        System.out.println("status after stopPurring: " + ValteNorSDK.getStatus());
        api.stop();
    }
}

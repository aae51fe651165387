package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServiceLifecycleTest {
    @Test
    public void serviceLoadsWithItsNativeLibraryAndStopsCleanly() {
        int receiversBefore = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        ServiceController<ValteNorSDKService> controller = Robolectric.buildService(ValteNorSDKService.class).create();
        assertSame(controller.get(), ValteNorSDKService.getServiceContext());

        // iBeacon manufacturer data (company 0x004C): decoded by the library the static block loaded
        byte[] ibeacon = new byte[25];
        byte[] head = {0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, ibeacon, 0, 4);
        ibeacon[21] = 7;
        ibeacon[23] = 9;
        Map<?, ?> decoded = (Map<?, ?>) ValteNorSDKService.nativeMagic(ibeacon, null);
        assertNotNull(decoded);
        assertEquals("7", decoded.get(BCBeaconUpdates.BC_AD_DATA_MAJOR_KEY));

        controller.destroy();
        assertNull(ValteNorSDKService.getServiceContext());
        assertEquals(receiversBefore, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }
}

/*
 * Creates the SDK service under Robolectric and checks that it publishes itself as the service
 * context. It then destroys the service and checks that the context is cleared and that the
 * application has as many registered receivers as before the service existed.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ServiceLifecycleTest {
    @Test
    public void serviceLoadsWithItsNativeLibraryAndStopsCleanly() {
        // Counted before creation, so the final check compares against the receivers the
        // application already had rather than against zero.
        int receiversBefore = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        ServiceController<ValteNorSDKService> controller = Robolectric.buildService(ValteNorSDKService.class).create();
        // created: its static block loaded the native library (else UnsatisfiedLinkError)
        assertSame(controller.get(), ValteNorSDKService.getServiceContext());

        controller.destroy();
        assertNull(ValteNorSDKService.getServiceContext());
        assertEquals(receiversBefore, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }
}

package peers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import androidx.car.app.CarContext;
import androidx.car.app.Session;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mono.android.Runtime;
import mono.android.TypeManager;

@RunWith(RobolectricTestRunner.class)
public class PeerStartTest {
	private static final String CAR_CONTEXT = "AndroidX.Car.App.CarContext, Xamarin.AndroidX.Car.App.App";

	private static void assertRegistered(String managedType, Class<?> javaClass) {
		assertTrue(managedType, Runtime.registrations.stream()
				.anyMatch(r -> r.managedType().equals(managedType) && r.javaClass() == javaClass));
	}

	private static TypeManager.Activation activationOf(Object peer) {
		return TypeManager.activations.stream().filter(a -> a.instance() == peer).findFirst()
				.orElseThrow(() -> new AssertionError("not activated: " + peer));
	}

	@Test
	public void carAppServicesCreateSessionsAndScreensThatActivateTheirManagedPeers() {
		Session session = Robolectric.buildService(zaldavia.MyCarAppService.class).create().get().onCreateSession();
		assertTrue(session instanceof zaldavia.MySession);
		assertRegistered("UbiParkAppLib.Droid.CarAppService.MySession, UbiParkAppLib.Droid", zaldavia.MySession.class);
		assertEquals("", activationOf(session).signature());

		CarContext carContext = session.getCarContext();
		zaldavia.HomeScreen screen = new zaldavia.HomeScreen(carContext);
		assertRegistered("UbiParkAppLib.Droid.CarAppService.HomeScreen, UbiParkAppLib.Droid", zaldavia.HomeScreen.class);
		TypeManager.Activation activation = activationOf(screen);
		assertEquals("UbiParkAppLib.Droid.CarAppService.HomeScreen, UbiParkAppLib.Droid", activation.managedType());
		assertEquals(CAR_CONTEXT, activation.signature());
		assertArrayEquals(new Object[] { carContext }, activation.args());

		Session navigation = Robolectric.buildService(auto.NavigationCarAppService.class).create().get().onCreateSession();
		assertTrue(navigation instanceof auto.NavigationSession);
		auto.HomeScreen autoScreen = new auto.HomeScreen(navigation.getCarContext());
		assertRegistered("UbiParkAppLib.Droid.Auto.HomeScreen, UbiParkAppLib.Droid", auto.HomeScreen.class);
		assertEquals(CAR_CONTEXT, activationOf(autoScreen).signature());
	}

	@Test
	public void launcherActivityIsTheSplashPeerRegisteredUnderItsManagedType() {
		Context context = RuntimeEnvironment.getApplication();
		assertSame(context, mono.MonoPackageManager.context);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		assertEquals(velrenex.SplashActivity.class.getName(),
				context.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name);

		velrenex.SplashActivity activity = Robolectric.buildActivity(velrenex.SplashActivity.class).get();
		assertRegistered("Qvm.Android.SplashActivity, Qvm.Android", velrenex.SplashActivity.class);
		assertEquals("", activationOf(activity).signature());
	}
}

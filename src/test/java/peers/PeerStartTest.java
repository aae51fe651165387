/*
 * Plays the car host against the app's car app services, and checks the launcher activity, by
 * looking at which peer classes get registered and how each instance is activated.
 * startAsTheCarHost resolves one service per intent category, binds it, and calls getAppInfo, then
 * onHandshakeCompleted, then onAppCreate, in that order. It expects onAppCreate to stop with an
 * UnsatisfiedLinkError at the session's n_onCreateScreen method. The tests then search the static
 * Runtime.registrations and TypeManager.activations collections for the managed type each class
 * was registered under and the signature and arguments of each instance's activation.
 */
package peers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.car.app.AppInfo;
import androidx.car.app.CarAppService;
import androidx.car.app.CarContext;
import androidx.car.app.FailureResponse;
import androidx.car.app.HandshakeInfo;
import androidx.car.app.ICarApp;
import androidx.car.app.ICarHost;
import androidx.car.app.IOnDoneCallback;
import androidx.car.app.Session;
import androidx.car.app.serialization.Bundleable;
import androidx.car.app.serialization.BundlerException;

import java.util.List;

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

	/**
	 * Passes only if one registration pairs exactly this managed type string with exactly this
	 * class; the class is compared by identity, so a subclass does not match.
	 */
	private static void assertRegistered(String managedType, Class<?> javaClass) {
		assertTrue(managedType, Runtime.registrations.stream()
				.anyMatch(r -> r.managedType().equals(managedType) && r.javaClass() == javaClass));
	}

	/**
	 * Matches the activation by reference to this very instance, so an equal but distinct object
	 * does not count.
	 */
	private static TypeManager.Activation activationOf(Object peer) {
		return TypeManager.activations.stream().filter(a -> a.instance() == peer).findFirst()
				.orElseThrow(() -> new AssertionError("not activated: " + peer));
	}

	/** What the car host got back from one call on the app's binder. */
	private static final class HostCallback extends IOnDoneCallback.Stub {
		/**
		 * Left null both when the call failed and when it succeeded with a null response.
		 */
		Object result;
		/**
		 * Stack trace text of a FailureResponse; callers assert it is null and show it as the
		 * message otherwise.
		 */
		String failure;

		@Override
		public void onSuccess(Bundleable response) throws RemoteException {
			try {
				result = response == null ? null : response.get();
			} catch (BundlerException e) {
				// A bundling error becomes a RemoteException, the only checked exception this
				// callback may throw.
				throw new RemoteException(e.toString());
			}
		}

		@Override
		public void onFailure(Bundleable response) throws RemoteException {
			try {
				failure = ((FailureResponse) response.get()).getStackTrace();
			} catch (BundlerException e) {
				throw new RemoteException(e.toString());
			}
		}
	}

	/**
	 * The car host's calls, in its order, on the binder of the service the manifest's intent names,
	 * to a debuggable build: a release build takes only the hosts of the car app library's allowlist.
	 */
	private static Session startAsTheCarHost(String category) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Set before binding, so the host checks made during the calls below see a debuggable
		// build.
		context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		Intent intent = new Intent("androidx.car.app.CarAppService").addCategory(category).setPackage(context.getPackageName());
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
		// Exactly one service must answer the category; with none or several, the class loaded
		// below would be undefined.
		assertEquals(1, services.size());
		ServiceInfo info = services.get(0).serviceInfo;
		intent.setClassName(info.packageName, info.name);
		// The manifest's class name is loaded by reflection; asSubclass throws ClassCastException
		// if it is not a CarAppService.
		CarAppService service = Robolectric.buildService(Class.forName(info.name).asSubclass(CarAppService.class), intent).create().get();
		ICarApp carApp = ICarApp.Stub.asInterface(service.onBind(intent));

		HostCallback appInfo = new HostCallback();
		carApp.getAppInfo(appInfo);
		assertNull(appInfo.failure, appInfo.failure);
		// The handshake offers exactly the level the app reports as its latest; an app reporting 5
		// is handshaken at 5.
		int apiLevel = ((AppInfo) appInfo.result).getLatestCarAppApiLevel();

		HostCallback handshake = new HostCallback();
		// Errors in these calls arrive through onFailure rather than as exceptions, hence the null
		// check after each one.
		carApp.onHandshakeCompleted(Bundleable.create(new HandshakeInfo("host.standin", apiLevel)), handshake);
		assertNull(handshake.failure, handshake.failure);

		// onAppCreate creates the session and asks it for its first screen: onCreateScreen ends at
		// its n_ method, which the managed side (absent here) binds.
		UnsatisfiedLinkError boundary = assertThrows(UnsatisfiedLinkError.class, () -> carApp.onAppCreate(new ICarHost.Stub() {
			// The host stub does nothing: it starts no app, returns no host binder and ignores
			// finish.
			@Override
			public void startCarApp(Intent started) {
			}

			@Override
			public IBinder getHost(String type) {
				return null;
			}

			@Override
			public void finish() {
			}
		}, intent, context.getResources().getConfiguration(), new HostCallback()));
		// The session exists although onAppCreate threw, because it was created before
		// onCreateScreen was reached.
		Session session = service.getCurrentSession();
		// Ties the error to this session class's own n_onCreateScreen, not to a failure earlier in
		// start-up.
		assertTrue(boundary.getMessage(), boundary.getMessage().contains(session.getClass().getName() + ".n_onCreateScreen("));
		return session;
	}

	@Test
	public void carHostStartsEachCarAppServicesSessionUpToItsFirstScreen() throws Exception {
		Session session = startAsTheCarHost("androidx.car.app.category.PARKING");
		assertTrue(session instanceof zaldavia.MySession);
		assertRegistered("UbiParkAppLib.Droid.CarAppService.MySession, UbiParkAppLib.Droid", zaldavia.MySession.class);
		// The session's activation has an empty signature, whereas a screen's carries the car
		// context type.
		assertEquals("", activationOf(session).signature());

		CarContext carContext = session.getCarContext();
		// Built by hand because onCreateScreen stops at its native method before any screen is
		// constructed.
		zaldavia.HomeScreen screen = new zaldavia.HomeScreen(carContext);
		assertRegistered("UbiParkAppLib.Droid.CarAppService.HomeScreen, UbiParkAppLib.Droid", zaldavia.HomeScreen.class);
		TypeManager.Activation activation = activationOf(screen);
		assertEquals("UbiParkAppLib.Droid.CarAppService.HomeScreen, UbiParkAppLib.Droid", activation.managedType());
		assertEquals(CAR_CONTEXT, activation.signature());
		assertArrayEquals(new Object[] { carContext }, activation.args());

		// Reuses the same application and the accumulated registrations, so the checks search for
		// entries rather than count them.
		Session navigation = startAsTheCarHost("androidx.car.app.category.NAVIGATION");
		assertTrue(navigation instanceof auto.NavigationSession);
		assertRegistered("UbiParkAppLib.Droid.Auto.NavigationSession, UbiParkAppLib.Droid", auto.NavigationSession.class);
		assertEquals("", activationOf(navigation).signature());
		auto.HomeScreen autoScreen = new auto.HomeScreen(navigation.getCarContext());
		assertRegistered("UbiParkAppLib.Droid.Auto.HomeScreen, UbiParkAppLib.Droid", auto.HomeScreen.class);
		assertEquals(CAR_CONTEXT, activationOf(autoScreen).signature());
	}

	@Test
	public void launcherActivityIsTheSplashPeerRegisteredUnderItsManagedType() {
		Context context = RuntimeEnvironment.getApplication();
		// The Robolectric application must be the very object held as the package manager's
		// context.
		assertSame(context, mono.MonoPackageManager.context);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		assertEquals(velrenex.SplashActivity.class.getName(),
				context.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name);

		// Only constructed, with no lifecycle call, so the registration and activation checked
		// below come from construction alone.
		velrenex.SplashActivity activity = Robolectric.buildActivity(velrenex.SplashActivity.class).get();
		assertRegistered("Qvm.Android.SplashActivity, Qvm.Android", velrenex.SplashActivity.class);
		assertEquals("", activationOf(activity).signature());
	}
}

/*
 * Backs a car-app Screen with managed code by forwarding its create, start and destroy lifecycle
 * events and its template requests to native methods implemented on the .NET side. Unlike the
 * other screens it has no stop, click or Task callbacks. The static block registers the native
 * table with the Mono runtime, and the constructor activates the managed counterpart with the
 * CarContext.
 */
package zaldavia;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Template;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import mono.android.IGCUserPeer;

public class EntryScreen extends Screen implements IGCUserPeer, LifecycleObserver {
	public static final String __md_methods;
	// Binds the native callbacks to the managed type
	static {
		// Four entries; the three lifecycle methods are marked __export__ rather than pointing at
		// a handler getter, while onGetTemplate names its handler.
		__md_methods = 
			"n_OnCreate:()V:__export__\n" +
			"n_OnStart:()V:__export__\n" +
			"n_OnDestroy:()V:__export__\n" +
			"n_onGetTemplate:()Landroidx/car/app/model/Template;:GetOnGetTemplateHandler\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.EntryScreen, UbiParkAppLib.Droid", EntryScreen.class, __md_methods);
	}


	public EntryScreen (@NonNull CarContext carContext)
	{
		super(carContext);
		// Activation runs only when EntryScreen itself is constructed, so a subclass does not
		// create two managed objects.
		if (getClass () == EntryScreen.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.EntryScreen, UbiParkAppLib.Droid", "AndroidX.Car.App.CarContext, Xamarin.AndroidX.Car.App.App", this, new java.lang.Object[] {carContext });
	}


	/**
	 * Called through reflection only while this screen observes a Lifecycle.
	 */
	@OnLifecycleEvent (value = Lifecycle.Event.ON_CREATE)
	private void OnCreate ()
	{
		n_OnCreate ();
	}

	private native void n_OnCreate ();


	@OnLifecycleEvent (value = Lifecycle.Event.ON_START)
	private void OnStart ()
	{
		n_OnStart ();
	}

	private native void n_OnStart ();


	@OnLifecycleEvent (value = Lifecycle.Event.ON_DESTROY)
	private void OnDestroy ()
	{
		n_OnDestroy ();
	}

	private native void n_OnDestroy ();


	@Override
	public Template onGetTemplate ()
	{
		// Each host request goes to managed code; nothing is cached on the Java side.
		return n_onGetTemplate ();
	}

	private native Template n_onGetTemplate ();

	private java.util.ArrayList refList;
	/**
	 * Stores obj so the Java collector keeps it while this screen is alive; the list is created on
	 * the first call.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Nothing to clear if no reference was ever added.
		if (refList != null)
			refList.clear ();
	}
}

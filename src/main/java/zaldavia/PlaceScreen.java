/*
 * Car app Screen peer that passes ON_START and ON_STOP lifecycle events and template requests to
 * managed code. Loading the class registers the three native methods, and construction activates
 * the managed object with the CarContext. Each Java entry point then calls its native counterpart
 * directly.
 */
package zaldavia;

import androidx.car.app.Screen;

import mono.android.IGCUserPeer;

public class PlaceScreen
	extends
		Screen
	implements
		IGCUserPeer,
		androidx.lifecycle.LifecycleObserver
{
/** @hide */
	public static final String __md_methods;
	static {
		// The two lifecycle entries carry __export__ in place of a handler getter, while
		// onGetTemplate names GetOnGetTemplateHandler.
		__md_methods = 
			"n_OnStart:()V:__export__\n" +
			"n_OnStop:()V:__export__\n" +
			"n_onGetTemplate:()Landroidx/car/app/model/Template;:GetOnGetTemplateHandler\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.PlaceScreen, UbiParkAppLib.Droid", PlaceScreen.class, __md_methods);
	}


	public PlaceScreen (androidx.car.app.CarContext context)
	{
		super (context);
		// Only the exact class activates its managed peer, passing the CarContext as the single
		// argument together with that argument's managed type name.
		if (getClass () == PlaceScreen.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.PlaceScreen, UbiParkAppLib.Droid", "AndroidX.Car.App.CarContext, Xamarin.AndroidX.Car.App.App", this, new java.lang.Object[] { context });
	}

	@androidx.lifecycle.OnLifecycleEvent (androidx.lifecycle.Lifecycle.Event.ON_START)
	private void OnStart ()
	{
		n_OnStart ();
	}

	private native void n_OnStart ();

	/**
	 * The lifecycle library calls this on ON_STOP while this object observes the screen's
	 * lifecycle.
	 */
	@androidx.lifecycle.OnLifecycleEvent (androidx.lifecycle.Lifecycle.Event.ON_STOP)
	private void OnStop ()
	{
		n_OnStop ();
	}

	private native void n_OnStop ();


	/**
	 * Returns whatever template the managed side builds, with no checks on this side.
	 */
	public androidx.car.app.model.Template onGetTemplate ()
	{
		return n_onGetTemplate ();
	}

	private native androidx.car.app.model.Template n_onGetTemplate ();

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}

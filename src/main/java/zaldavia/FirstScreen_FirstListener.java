package zaldavia;

import androidx.car.app.CarContext;
import androidx.car.app.model.OnClickListener;

import mono.android.IGCUserPeer;

/**
 * Handles a click for managed code through a native onClick registered with the Mono runtime in
 * the static block. One constructor activates the managed counterpart with no arguments and the
 * other with a CarContext, which the Java object itself never stores. refList keeps Java objects
 * alive on the managed side's behalf.
 */
public class FirstScreen_FirstListener implements IGCUserPeer, OnClickListener {
	public static final String __md_methods;
	// Binds the native callbacks to the managed type
	static {
		__md_methods = 
			"n_onClick:()V:GetOnClickHandler:AndroidX.Car.App.Model.IOnClickListenerInvoker, Xamarin.AndroidX.Car.App.App\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.FirstScreen+FirstListener, UbiParkAppLib.Droid", FirstScreen_FirstListener.class, __md_methods);
	}


	public FirstScreen_FirstListener ()
	{
		super ();
		// Activation runs only for this exact class; a subclass activates its own managed type.
		if (getClass () == FirstScreen_FirstListener.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.FirstScreen+FirstListener, UbiParkAppLib.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The CarContext passes only into the activation array; super() is Object's constructor and
	 * takes no context.
	 */
	public FirstScreen_FirstListener (CarContext carContext)
	{
		super ();
		// Naming the CarContext type here lets the runtime pick the matching one-argument managed
		// constructor.
		if (getClass () == FirstScreen_FirstListener.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.FirstScreen+FirstListener, UbiParkAppLib.Droid", "AndroidX.Car.App.CarContext, Xamarin.AndroidX.Car.App.App", this, new java.lang.Object[] {carContext });
	}


	public void onClick ()
	{
		// The click carries no data, so the handler works only from state the managed object
		// already holds.
		n_onClick ();
	}

	private native void n_onClick ();

	private java.util.ArrayList refList;
	/**
	 * Stores obj so it stays reachable while this listener lives; duplicates are kept and the list
	 * is created lazily.
	 */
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

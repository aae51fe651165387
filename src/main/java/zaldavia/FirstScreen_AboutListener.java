/*
 * Handles a click for managed code through a native onClick registered with the Mono runtime in
 * the static block. The two constructors differ only in what they pass when activating the managed
 * counterpart: nothing, or the CarContext. The Java object stores neither. refList keeps Java
 * objects reachable for the managed side.
 */
package zaldavia;

import androidx.car.app.CarContext;
import androidx.car.app.model.OnClickListener;

import mono.android.IGCUserPeer;

public class FirstScreen_AboutListener implements IGCUserPeer, OnClickListener {
	public static final String __md_methods;
	// Binds the native callbacks to the managed type
	static {
		__md_methods = 
			"n_onClick:()V:GetOnClickHandler:AndroidX.Car.App.Model.IOnClickListenerInvoker, Xamarin.AndroidX.Car.App.App\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.FirstScreen+AboutListener, UbiParkAppLib.Droid", FirstScreen_AboutListener.class, __md_methods);
	}


	public FirstScreen_AboutListener ()
	{
		super ();
		// Exact-class check, so a subclass does its own activation instead.
		if (getClass () == FirstScreen_AboutListener.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.FirstScreen+AboutListener, UbiParkAppLib.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The CarContext goes only to the managed constructor via the argument array; the Java
	 * superclass is Object and receives nothing.
	 */
	public FirstScreen_AboutListener (CarContext carContext)
	{
		super ();
		// The type string names the CarContext parameter so the runtime selects the managed
		// constructor that takes one.
		if (getClass () == FirstScreen_AboutListener.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.FirstScreen+AboutListener, UbiParkAppLib.Droid", "AndroidX.Car.App.CarContext, Xamarin.AndroidX.Car.App.App", this, new java.lang.Object[] {carContext });
	}


	public void onClick ()
	{
		// No arguments pass to managed code, so a context given at construction is the managed
		// side's only link to the car app.
		n_onClick ();
	}

	private native void n_onClick ();

	private java.util.ArrayList refList;
	/**
	 * Keeps obj from collection while this listener lives; created on first add.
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

/*
 * Handles a click for managed code: the single native onClick is registered with the Mono runtime
 * in the static block. The no-argument constructor activates the managed counterpart with an empty
 * argument list, and refList keeps Java objects reachable for it.
 */
package zaldavia;

import androidx.car.app.model.OnClickListener;

import mono.android.IGCUserPeer;

public class EntryScreen_EntryListener implements IGCUserPeer, OnClickListener {
	public static final String __md_methods;
	// Binds the native callbacks to the managed type
	static {
		__md_methods = 
			"n_onClick:()V:GetOnClickHandler:AndroidX.Car.App.Model.IOnClickListenerInvoker, Xamarin.AndroidX.Car.App.App\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.EntryScreen+EntryListener, UbiParkAppLib.Droid", EntryScreen_EntryListener.class, __md_methods);
	}


	public EntryScreen_EntryListener ()
	{
		super ();
		// A subclass skips this and activates its own managed type, so only one managed object
		// exists.
		if (getClass () == EntryScreen_EntryListener.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.EntryScreen+EntryListener, UbiParkAppLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onClick ()
	{
		// No arguments reach managed code; the handler must rely on state it already holds.
		n_onClick ();
	}

	private native void n_onClick ();

	private java.util.ArrayList refList;
	/**
	 * Duplicates are kept, and the list exists only after the first add.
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

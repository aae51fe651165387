/*
 * Handles a click for managed code: onClick calls a native method, registered in the static block,
 * whose body runs on the .NET side. The listener extends Object, so construction needs no context,
 * and the managed counterpart is activated with an empty argument list.
 */
package zaldavia;

import androidx.car.app.model.OnClickListener;

import mono.android.IGCUserPeer;

public class DestinationInfoScreen_NavigateListener implements IGCUserPeer, OnClickListener {
	public static final String __md_methods;
	// Binds the native callbacks to the managed type
	static {
		__md_methods = 
			"n_onClick:()V:GetOnClickHandler:AndroidX.Car.App.Model.IOnClickListenerInvoker, Xamarin.AndroidX.Car.App.App\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.DestinationInfoScreen+NavigateListener, UbiParkAppLib.Droid", DestinationInfoScreen_NavigateListener.class, __md_methods);
	}


	public DestinationInfoScreen_NavigateListener ()
	{
		super ();
		// Skipped for subclasses so that only the most derived Java class creates the managed
		// object.
		if (getClass () == DestinationInfoScreen_NavigateListener.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.DestinationInfoScreen+NavigateListener, UbiParkAppLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onClick ()
	{
		// onClick has no parameters, so whatever the handler acts on must already be held by the
		// managed object.
		n_onClick ();
	}

	private native void n_onClick ();

	private java.util.ArrayList refList;
	/**
	 * Keeps obj reachable from this listener; clearing later releases every stored reference at
	 * once.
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

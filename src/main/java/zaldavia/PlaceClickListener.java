/*
 * Car app click listener with no Java-side logic. Loading the class registers its native onClick,
 * construction activates the managed peer, and every click calls straight into managed code.
 */
package zaldavia;

import mono.android.IGCUserPeer;

public class PlaceClickListener
	extends
		java.lang.Object
	implements
		IGCUserPeer,
		androidx.car.app.model.OnClickListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onClick:()V:GetOnClickHandler:AndroidX.Car.App.Model.IOnClickListenerInvoker, Xamarin.AndroidX.Car.App.App\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.PlaceClickListener, UbiParkAppLib.Droid", PlaceClickListener.class, __md_methods);
	}


	public PlaceClickListener ()
	{
		super ();
		// The managed peer is activated only when this exact class is constructed, and no
		// arguments are passed.
		if (getClass () == PlaceClickListener.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.PlaceClickListener, UbiParkAppLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onClick ()
	{
		n_onClick ();
	}

	private native void n_onClick ();

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clearing keeps the list allocated; nothing happens when nothing was ever added.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}

/*
 * Click listener whose onClick runs in managed code. Registration at class load binds the native
 * method, the no-argument constructor activates the managed peer, and each click is forwarded
 * without any Java-side logic.
 */
package zaldavia;

import mono.android.IGCUserPeer;

public class PlaceScreen_AddressClickListener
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
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.PlaceScreen+AddressClickListener, UbiParkAppLib.Droid", PlaceScreen_AddressClickListener.class, __md_methods);
	}


	public PlaceScreen_AddressClickListener ()
	{
		super ();
		// A subclass skips activation, so only a direct instance of this class creates its managed
		// peer here.
		if (getClass () == PlaceScreen_AddressClickListener.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.PlaceScreen+AddressClickListener, UbiParkAppLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onClick ()
	{
		n_onClick ();
	}

	private native void n_onClick ();

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// References are added to a list created on first use and kept until they are cleared.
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

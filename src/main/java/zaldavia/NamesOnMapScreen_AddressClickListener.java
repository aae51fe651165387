/*
 * Click listener for a car app model whose onClick is handled entirely in managed code.
 * Registration binds the native onClick, the constructor activates the managed peer, and each
 * click is forwarded to that peer.
 */
package zaldavia;

import mono.android.IGCUserPeer;

public class NamesOnMapScreen_AddressClickListener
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
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.NamesOnMapScreen+AddressClickListener, UbiParkAppLib.Droid", NamesOnMapScreen_AddressClickListener.class, __md_methods);
	}


	public NamesOnMapScreen_AddressClickListener ()
	{
		super ();
		// Activation runs only for this exact class and passes no constructor arguments;
		// subclasses skip it.
		if (getClass () == NamesOnMapScreen_AddressClickListener.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.NamesOnMapScreen+AddressClickListener, UbiParkAppLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onClick ()
	{
		n_onClick ();
	}

	private native void n_onClick ();

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created lazily, so an instance that never receives a reference allocates
		// none.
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

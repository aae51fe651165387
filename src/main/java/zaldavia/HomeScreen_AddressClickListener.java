/*
 * A car app click listener with only a no-argument constructor, so its managed peer is activated
 * with an empty signature and no arguments; each click goes to the peer's native onClick handler.
 */
package zaldavia;

public class HomeScreen_AddressClickListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		androidx.car.app.model.OnClickListener
{

	public static final String __md_methods;
	// Binds the native method table to the managed peer type
	static {
		__md_methods = 
			"n_onClick:()V:GetOnClickHandler:AndroidX.Car.App.Model.IOnClickListenerInvoker, Xamarin.AndroidX.Car.App.App\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.HomeScreen+AddressClickListener, UbiParkAppLib.Droid", HomeScreen_AddressClickListener.class, __md_methods);
	}


	public HomeScreen_AddressClickListener ()
	{
		super ();
		// A subclass instance fails this check and leaves activation to its own constructor, which
		// avoids creating the wrong managed type.
		if (getClass () == HomeScreen_AddressClickListener.class) {
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.HomeScreen+AddressClickListener, UbiParkAppLib.Droid", "", this, new java.lang.Object[] {  });
		}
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

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}

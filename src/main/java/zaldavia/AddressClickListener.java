/*
 * Click listener whose onClick forwards straight to a native method registered during class
 * initialization. Its only constructor takes no arguments and activates the managed peer for exact
 * instances.
 */
package zaldavia;

public class AddressClickListener
	implements
		mono.android.IGCUserPeer,
		androidx.car.app.model.OnClickListener
{
	public static final String __md_methods;
	// Registers the native method bindings with the Mono runtime.
	static {
		__md_methods = 
			"n_onClick:()V:GetOnClickHandler:AndroidX.Car.App.Model.IOnClickListenerInvoker, Xamarin.AndroidX.Car.App.App\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.AddressClickListener, UbiParkAppLib.Droid", AddressClickListener.class, __md_methods);
	}


	public AddressClickListener ()
	{
		super ();
		// A subclass instance skips activation here because its getClass no longer equals this
		// class.
		if (getClass () == AddressClickListener.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.AddressClickListener, UbiParkAppLib.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onClick ()
	{
		n_onClick ();
	}

	private native void n_onClick ();

	/**
	 * Created lazily, so a listener that never receives a reference allocates no list.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}

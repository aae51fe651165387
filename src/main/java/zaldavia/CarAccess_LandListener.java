/*
 * Click listener that mirrors the handler listener beside it but binds to a different nested
 * managed type, again named with a plus sign between the outer and inner types. Its onClick
 * forwards to a bound native method, and refList keeps objects the runtime passes in reachable
 * until cleared.
 */
package zaldavia;

public class CarAccess_LandListener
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
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.CarAccess+LandListener, UbiParkAppLib.Droid", CarAccess_LandListener.class, __md_methods);
	}


	public CarAccess_LandListener ()
	{
		super ();
		// The empty parameter type list and the empty array together select the managed
		// constructor that takes no arguments.
		if (getClass () == CarAccess_LandListener.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.CarAccess+LandListener, UbiParkAppLib.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onClick ()
	{
		n_onClick ();
	}

	private native void n_onClick ();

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

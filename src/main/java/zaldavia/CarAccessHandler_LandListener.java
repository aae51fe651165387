/*
 * Click listener for a nested managed type, which is why the registered name joins the outer and
 * inner types with a plus sign while the Java class name joins them with an underscore. onClick
 * forwards to a native method bound at class initialization, and the no-argument constructor
 * activates the managed peer for exact instances only.
 */
package zaldavia;

public class CarAccessHandler_LandListener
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
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.CarAccessHandler+LandListener, UbiParkAppLib.Droid", CarAccessHandler_LandListener.class, __md_methods);
	}


	public CarAccessHandler_LandListener ()
	{
		super ();
		if (getClass () == CarAccessHandler_LandListener.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.CarAccessHandler+LandListener, UbiParkAppLib.Droid", "", this, new java.lang.Object[] {  });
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

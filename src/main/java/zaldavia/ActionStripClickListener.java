/*
 * Click listener for car app models whose onClick only forwards to a native method bound at class
 * initialization; it extends nothing beyond Object. It has two constructors, one with no arguments
 * and one that passes a SearchScreen on to the managed peer, and both activate only for exact
 * instances.
 */
package zaldavia;

public class ActionStripClickListener
	implements
		mono.android.IGCUserPeer,
		androidx.car.app.model.OnClickListener
{
	public static final String __md_methods;
	// Registers the native method bindings with the Mono runtime.
	static {
		// Unlike base-class entries such as onGetTemplate, this interface method's entry carries a
		// fourth part naming the listener invoker type.
		__md_methods = 
			"n_onClick:()V:GetOnClickHandler:AndroidX.Car.App.Model.IOnClickListenerInvoker, Xamarin.AndroidX.Car.App.App\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.ActionStripClickListener, UbiParkAppLib.Droid", ActionStripClickListener.class, __md_methods);
	}


	public ActionStripClickListener ()
	{
		super ();
		if (getClass () == ActionStripClickListener.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.ActionStripClickListener, UbiParkAppLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public ActionStripClickListener (zaldavia.SearchScreen p0)
	{
		super ();
		// The screen goes only to the managed peer as the single array element; this Java object
		// keeps no field for it.
		if (getClass () == ActionStripClickListener.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.ActionStripClickListener, UbiParkAppLib.Droid", "UbiParkAppLib.Droid.CarAppService.SearchScreen, UbiParkAppLib.Droid", this, new java.lang.Object[] { p0 });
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

/*
 * A click listener for an action strip, with its handling in managed code. The no-argument
 * constructor activates an empty managed peer, while the constructor that takes a Screen passes
 * that screen to the managed peer through activation. onClick has no parameters and only calls
 * n_onClick. The reference list keeps objects added by the runtime reachable until it is cleared.
 */
package zalrilia;

public class PlaceListNavigationTemplateDemoScreen_PlaceListActionStripClickListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		androidx.car.app.model.OnClickListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onClick:()V:GetOnClickHandler:AndroidX.Car.App.Model.IOnClickListenerInvoker, Xamarin.AndroidX.Car.App.App\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.Car.PlaceListNavigationTemplateDemoScreen+PlaceListActionStripClickListener, UbiParkAppLib.Droid", PlaceListNavigationTemplateDemoScreen_PlaceListActionStripClickListener.class, __md_methods);
	}


	public PlaceListNavigationTemplateDemoScreen_PlaceListActionStripClickListener ()
	{
		super ();
		if (getClass () == PlaceListNavigationTemplateDemoScreen_PlaceListActionStripClickListener.class) {
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.Car.PlaceListNavigationTemplateDemoScreen+PlaceListActionStripClickListener, UbiParkAppLib.Droid", "", this, new java.lang.Object[] {  });
		}
	}

	public PlaceListNavigationTemplateDemoScreen_PlaceListActionStripClickListener (androidx.car.app.Screen screen)
	{
		super ();
		if (getClass () == PlaceListNavigationTemplateDemoScreen_PlaceListActionStripClickListener.class) {
			// In the other constructor the empty signature string means zero arguments. Here the
			// single entry names the Screen type, matching the one-element array.
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.Car.PlaceListNavigationTemplateDemoScreen+PlaceListActionStripClickListener, UbiParkAppLib.Droid", "AndroidX.Car.App.Screen, Xamarin.AndroidX.Car.App.App", this, new java.lang.Object[] { screen });
		}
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
		// Clearing empties the list but keeps it allocated, so the next add reuses the same list.
		if (refList != null)
			refList.clear ();
	}
}

/*
 * Routes clicks on one row to a managed listener peer: each onClick goes straight to a native
 * method registered in the static block. The two-argument constructor activates the peer with a
 * screen and a row index, so separate listener instances can carry different indexes.
 */
package zalrilia;

public class NavigationDemosScreen_RowListener
	extends
		java.lang.Object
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
		mono.android.Runtime.register ("UbiParkAppLib.Droid.Car.NavigationDemosScreen+RowListener, UbiParkAppLib.Droid", NavigationDemosScreen_RowListener.class, __md_methods);
	}

	public NavigationDemosScreen_RowListener ()
	{
		super ();
		if (getClass () == NavigationDemosScreen_RowListener.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.Car.NavigationDemosScreen+RowListener, UbiParkAppLib.Droid", "", this, new java.lang.Object[] {  });
	}

	public NavigationDemosScreen_RowListener (androidx.car.app.Screen screen, int index)
	{
		super ();
		// Parameter types are separated by a colon and match the arguments in order; the int index
		// is boxed, so row 2 reaches the peer as Integer 2.
		if (getClass () == NavigationDemosScreen_RowListener.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.Car.NavigationDemosScreen+RowListener, UbiParkAppLib.Droid", "AndroidX.Car.App.Screen, Xamarin.AndroidX.Car.App.App:System.Int32, mscorlib", this, new java.lang.Object[] { screen, index });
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

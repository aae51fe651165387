/*
 * Connects a row click to a managed listener peer: onClick calls the native method registered when
 * the class loads. The two-argument constructor activates that peer with a screen and an index,
 * while the no-argument constructor activates it with no arguments.
 */
package zalrilia;

public class NavigationTemplateDemoScreen_RowListener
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
		mono.android.Runtime.register ("UbiParkAppLib.Droid.Car.NavigationTemplateDemoScreen+RowListener, UbiParkAppLib.Droid", NavigationTemplateDemoScreen_RowListener.class, __md_methods);
	}

	public NavigationTemplateDemoScreen_RowListener ()
	{
		super ();
		if (getClass () == NavigationTemplateDemoScreen_RowListener.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.Car.NavigationTemplateDemoScreen+RowListener, UbiParkAppLib.Droid", "", this, new java.lang.Object[] {  });
	}

	public NavigationTemplateDemoScreen_RowListener (androidx.car.app.Screen screen, int index)
	{
		super ();
		// The colon splits the signature into two parameter types for the two array elements;
		// index is autoboxed, so passing 0 hands the peer Integer 0.
		if (getClass () == NavigationTemplateDemoScreen_RowListener.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.Car.NavigationTemplateDemoScreen+RowListener, UbiParkAppLib.Droid", "AndroidX.Car.App.Screen, Xamarin.AndroidX.Car.App.App:System.Int32, mscorlib", this, new java.lang.Object[] { screen, index });
	}

	public void onClick ()
	{
		n_onClick ();
	}

	private native void n_onClick ();

	/**
	 * Lazily created list; monodroidClearReferences leaves it null if nothing was added.
	 */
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

/*
 * Backs a car app screen whose template comes from a managed peer: registration in the static
 * block, peer activation with the car context in the constructor, and onGetTemplate forwarding
 * each request to the native method.
 */
package zalrilia;

public class NavigationDemosScreen
	extends
		androidx.car.app.Screen
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Registration happens once, when the class is initialized, so the native method is
		// registered before any instance exists.
		__md_methods = 
			"n_onGetTemplate:()Landroidx/car/app/model/Template;:GetOnGetTemplateHandler\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.Car.NavigationDemosScreen, UbiParkAppLib.Droid", NavigationDemosScreen.class, __md_methods);
	}

	public NavigationDemosScreen (androidx.car.app.CarContext context)
	{
		super (context);
		// Subclasses skip this activation.
		if (getClass () == NavigationDemosScreen.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.Car.NavigationDemosScreen, UbiParkAppLib.Droid", "AndroidX.Car.App.CarContext, Xamarin.AndroidX.Car.App.App", this, new java.lang.Object[] { context });
	}

	public androidx.car.app.model.Template onGetTemplate ()
	{
		return n_onGetTemplate ();
	}

	private native androidx.car.app.model.Template n_onGetTemplate ();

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

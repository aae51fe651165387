/*
 * Lets the car app host get a screen template from a managed peer: the static block registers the
 * native template method, the constructor activates the peer with the car context, and
 * onGetTemplate returns whatever that native method yields.
 */
package zalrilia;

public class NavigationTemplateDemoScreen
	extends
		androidx.car.app.Screen
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onGetTemplate:()Landroidx/car/app/model/Template;:GetOnGetTemplateHandler\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.Car.NavigationTemplateDemoScreen, UbiParkAppLib.Droid", NavigationTemplateDemoScreen.class, __md_methods);
	}

	public NavigationTemplateDemoScreen (androidx.car.app.CarContext context)
	{
		super (context);
		// Activation passes the car context as the peer constructor's only argument, matching the
		// single type named before it.
		if (getClass () == NavigationTemplateDemoScreen.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.Car.NavigationTemplateDemoScreen, UbiParkAppLib.Droid", "AndroidX.Car.App.CarContext, Xamarin.AndroidX.Car.App.App", this, new java.lang.Object[] { context });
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

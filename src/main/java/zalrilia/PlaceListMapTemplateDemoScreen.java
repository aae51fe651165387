/*
 * Hands the car app host's template requests to a managed peer: the static block registers the one
 * native method, the constructor activates the peer with the car context, and onGetTemplate
 * returns that method's result unchanged.
 */
package zalrilia;

public class PlaceListMapTemplateDemoScreen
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
		// Registration ties this Java class to its managed type name and method list before any
		// instance is built.
		mono.android.Runtime.register ("UbiParkAppLib.Droid.Car.PlaceListMapTemplateDemoScreen, UbiParkAppLib.Droid", PlaceListMapTemplateDemoScreen.class, __md_methods);
	}

	public PlaceListMapTemplateDemoScreen (androidx.car.app.CarContext context)
	{
		super (context);
		if (getClass () == PlaceListMapTemplateDemoScreen.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.Car.PlaceListMapTemplateDemoScreen, UbiParkAppLib.Droid", "AndroidX.Car.App.CarContext, Xamarin.AndroidX.Car.App.App", this, new java.lang.Object[] { context });
	}

	public androidx.car.app.model.Template onGetTemplate ()
	{
		return n_onGetTemplate ();
	}

	private native androidx.car.app.model.Template n_onGetTemplate ();

	/**
	 * The list is made on first use, so clearing before any add does nothing.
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

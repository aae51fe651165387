/*
 * Combines a car app screen and its own click listener in one class backed by a single managed
 * peer: the static block registers both native methods, the constructor activates the peer with
 * the car context, and onGetTemplate and onClick pass through to it.
 */
package zalrilia;

public class PlaceDetailsScreen
	extends
		androidx.car.app.Screen
	implements
		mono.android.IGCUserPeer,
		androidx.car.app.model.OnClickListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onGetTemplate:()Landroidx/car/app/model/Template;:GetOnGetTemplateHandler\n" +
			"n_onClick:()V:GetOnClickHandler:AndroidX.Car.App.Model.IOnClickListenerInvoker, Xamarin.AndroidX.Car.App.App\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.Car.PlaceDetailsScreen, UbiParkAppLib.Droid", PlaceDetailsScreen.class, __md_methods);
	}

	public PlaceDetailsScreen (androidx.car.app.CarContext context)
	{
		super (context);
		// Only an exact PlaceDetailsScreen triggers activation; subclasses skip it.
		if (getClass () == PlaceDetailsScreen.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.Car.PlaceDetailsScreen, UbiParkAppLib.Droid", "AndroidX.Car.App.CarContext, Xamarin.AndroidX.Car.App.App", this, new java.lang.Object[] { context });
	}

	public androidx.car.app.model.Template onGetTemplate ()
	{
		return n_onGetTemplate ();
	}

	private native androidx.car.app.model.Template n_onGetTemplate ();


	public void onClick ()
	{
		n_onClick ();
	}

	private native void n_onClick ();

	/**
	 * Added objects, repeats included, stay referenced until the list is cleared.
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

/*
 * Serves as both a car app screen and a click listener, with both roles handled by one managed
 * peer: the static block registers the template and click native methods together, the constructor
 * activates the peer with the car context, and onGetTemplate and onClick each forward to their
 * native counterpart.
 */
package zalrilia;

public class NavigationMapOnlyScreen
	extends
		androidx.car.app.Screen
	implements
		mono.android.IGCUserPeer,
		androidx.car.app.model.OnClickListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Two entries, one per native method; only the click entry names an invoker type, as it
		// belongs to the listener interface.
		__md_methods = 
			"n_onGetTemplate:()Landroidx/car/app/model/Template;:GetOnGetTemplateHandler\n" +
			"n_onClick:()V:GetOnClickHandler:AndroidX.Car.App.Model.IOnClickListenerInvoker, Xamarin.AndroidX.Car.App.App\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.Car.NavigationMapOnlyScreen, UbiParkAppLib.Droid", NavigationMapOnlyScreen.class, __md_methods);
	}

	public NavigationMapOnlyScreen (androidx.car.app.CarContext context)
	{
		super (context);
		if (getClass () == NavigationMapOnlyScreen.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.Car.NavigationMapOnlyScreen, UbiParkAppLib.Droid", "AndroidX.Car.App.CarContext, Xamarin.AndroidX.Car.App.App", this, new java.lang.Object[] { context });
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

/*
 * Backs a car app screen whose template is built by a managed peer object: the static block
 * registers the single native method with the Mono runtime, the constructor activates the peer
 * with the given car context, and onGetTemplate hands each request to that peer and returns its
 * result.
 */
package auto;

public class HomeScreen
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
		mono.android.Runtime.register ("UbiParkAppLib.Droid.Auto.HomeScreen, UbiParkAppLib.Droid", HomeScreen.class, __md_methods);
	}

	public HomeScreen (androidx.car.app.CarContext context)
	{
		super (context);
		// Only an exact HomeScreen activates its peer here; a subclass skips this step.
		if (getClass () == HomeScreen.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.Auto.HomeScreen, UbiParkAppLib.Droid", "AndroidX.Car.App.CarContext, Xamarin.AndroidX.Car.App.App", this, new java.lang.Object[] { context });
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

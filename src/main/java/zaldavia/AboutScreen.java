/*
 * Car app screen whose template comes entirely from the managed side: onGetTemplate returns
 * whatever the bound native method yields, unchanged. The constructor passes the CarContext to the
 * base Screen first, then to the managed peer, whose parameter type list names the context's
 * managed type.
 */
package zaldavia;

public class AboutScreen
	extends androidx.car.app.Screen
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Registers the native method bindings with the Mono runtime.
	static {
		__md_methods = 
			"n_onGetTemplate:()Landroidx/car/app/model/Template;:GetOnGetTemplateHandler\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.AboutScreen, UbiParkAppLib.Droid", AboutScreen.class, __md_methods);
	}


	public AboutScreen (androidx.car.app.CarContext p0)
	{
		super (p0);
		if (getClass () == AboutScreen.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.AboutScreen, UbiParkAppLib.Droid", "AndroidX.Car.App.CarContext, Xamarin.AndroidX.Car.App.App", this, new java.lang.Object[] { p0 });
	}


	@Override
	public androidx.car.app.model.Template onGetTemplate ()
	{
		// There is no null check here; the caller receives the native result as it is.
		return n_onGetTemplate ();
	}

	private native androidx.car.app.model.Template n_onGetTemplate ();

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

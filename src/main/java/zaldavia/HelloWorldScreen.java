/*
 * A car app Screen whose template is built in managed code: the constructor hands the CarContext
 * first to the Screen base and then to the managed peer, and onGetTemplate returns whatever the
 * native method gives back.
 */
package zaldavia;

public class HelloWorldScreen
	extends androidx.car.app.Screen
	implements
		mono.android.IGCUserPeer
{

	public static final String __md_methods;
	// Binds the native method table to the managed peer type
	static {
		__md_methods = 
			"n_onGetTemplate:()Landroidx/car/app/model/Template;:GetOnGetTemplateHandler\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.HelloWorldScreen, UbiParkAppLib.Droid", HelloWorldScreen.class, __md_methods);
	}


	public HelloWorldScreen (androidx.car.app.CarContext context)
	{
		super (context);
		if (getClass () == HelloWorldScreen.class) {
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.HelloWorldScreen, UbiParkAppLib.Droid", "AndroidX.Car.App.CarContext, Xamarin.AndroidX.Car.App.App", this, new java.lang.Object[] { context });
		}
	}


	public androidx.car.app.model.Template onGetTemplate ()
	{
		// The Template comes straight from the managed peer with no check here, so a null from it
		// reaches the caller as is.
		return n_onGetTemplate ();
	}

	private native androidx.car.app.model.Template n_onGetTemplate ();

	private java.util.ArrayList refList;
	/**
	 * The list is created on first use, so a peer that never receives references allocates
	 * nothing; the same object added twice is stored twice.
	 */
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

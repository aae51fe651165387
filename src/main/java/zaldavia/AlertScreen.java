/*
 * Car app screen that serves as its own OnClickListener. onGetTemplate returns the native result
 * unchanged, and onClick forwards to a second native method; both are bound when the class
 * initializes. The constructor passes the CarContext to the base Screen before activating the
 * managed peer, so the base is set up before the managed constructor runs.
 */
package zaldavia;

public class AlertScreen
	extends androidx.car.app.Screen
	implements
		mono.android.IGCUserPeer,
		androidx.car.app.model.OnClickListener
{
	public static final String __md_methods;
	// Registers the native method bindings with the Mono runtime.
	static {
		// Two entries match the two native methods; only the onClick entry names an invoker type,
		// because onClick comes from the listener interface rather than from Screen.
		__md_methods = 
			"n_onGetTemplate:()Landroidx/car/app/model/Template;:GetOnGetTemplateHandler\n" +
			"n_onClick:()V:GetOnClickHandler:AndroidX.Car.App.Model.IOnClickListenerInvoker, Xamarin.AndroidX.Car.App.App\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.AlertScreen, UbiParkAppLib.Droid", AlertScreen.class, __md_methods);
	}


	public AlertScreen (androidx.car.app.CarContext p0)
	{
		super (p0);
		if (getClass () == AlertScreen.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.AlertScreen, UbiParkAppLib.Droid", "AndroidX.Car.App.CarContext, Xamarin.AndroidX.Car.App.App", this, new java.lang.Object[] { p0 });
	}


	@Override
	public androidx.car.app.model.Template onGetTemplate ()
	{
		return n_onGetTemplate ();
	}

	private native androidx.car.app.model.Template n_onGetTemplate ();


	@Override
	public void onClick ()
	{
		n_onClick ();
	}

	private native void n_onClick ();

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

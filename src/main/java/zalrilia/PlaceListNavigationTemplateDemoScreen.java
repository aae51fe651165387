/*
 * A car-app screen whose template and lifecycle handling live in managed code. The runtime
 * registers five native methods. Four private methods marked with @OnLifecycleEvent receive
 * ON_CREATE, ON_START, ON_STOP and ON_DESTROY from the androidx lifecycle and forward each one to
 * its native counterpart. onGetTemplate returns whatever template the native side builds.
 */
package zalrilia;

public class PlaceListNavigationTemplateDemoScreen
	extends androidx.car.app.Screen
	implements
		mono.android.IGCUserPeer,
		androidx.lifecycle.LifecycleObserver
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_OnCreate:()V:__export__\n" +
			"n_OnStart:()V:__export__\n" +
			"n_OnStop:()V:__export__\n" +
			"n_OnDestroy:()V:__export__\n" +
			"n_onGetTemplate:()Landroidx/car/app/model/Template;:GetOnGetTemplateHandler\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.Car.PlaceListNavigationTemplateDemoScreen, UbiParkAppLib.Droid", PlaceListNavigationTemplateDemoScreen.class, __md_methods);
	}


	public PlaceListNavigationTemplateDemoScreen (androidx.car.app.CarContext context)
	{
		super (context);
		if (getClass () == PlaceListNavigationTemplateDemoScreen.class) {
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.Car.PlaceListNavigationTemplateDemoScreen, UbiParkAppLib.Droid", "AndroidX.Car.App.CarContext, Xamarin.AndroidX.Car.App.App", this, new java.lang.Object[] { context });
		}
	}

	/**
	 * The lifecycle library finds these methods by annotation, not by name, so they can stay
	 * private. Their events arrive in the order create, start, stop, destroy, and start and stop
	 * can repeat between create and destroy.
	 */
	@androidx.lifecycle.OnLifecycleEvent (androidx.lifecycle.Lifecycle.Event.ON_CREATE)

	private void OnCreate ()
	{
		n_OnCreate ();
	}

	private native void n_OnCreate ();

	@androidx.lifecycle.OnLifecycleEvent (androidx.lifecycle.Lifecycle.Event.ON_DESTROY)

	private void OnDestroy ()
	{
		n_OnDestroy ();
	}

	private native void n_OnDestroy ();

	@androidx.lifecycle.OnLifecycleEvent (androidx.lifecycle.Lifecycle.Event.ON_START)

	private void OnStart ()
	{
		n_OnStart ();
	}

	private native void n_OnStart ();

	@androidx.lifecycle.OnLifecycleEvent (androidx.lifecycle.Lifecycle.Event.ON_STOP)

	private void OnStop ()
	{
		n_OnStop ();
	}

	private native void n_OnStop ();


	@Override
	public androidx.car.app.model.Template onGetTemplate ()
	{
		// The returned template is not checked, so whatever the native side yields, including
		// null, goes straight to the caller.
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

/*
 * Car app screen that is also its own click listener and a lifecycle observer. Like the other
 * screens, onGetTemplate and onClick forward to native methods. Four private methods, annotated
 * for the create, start, stop and destroy events, forward to natives that are exported by name.
 * The lifecycle library calls those annotated methods only after this object is added as an
 * observer to a lifecycle, which nothing in this class does.
 */
package zaldavia;

public class AlertLongScreen
	extends androidx.car.app.Screen
	implements
		mono.android.IGCUserPeer,
		androidx.car.app.model.OnClickListener,
		androidx.lifecycle.LifecycleObserver
{
	public static final String __md_methods;
	// Registers the native method bindings with the Mono runtime.
	static {
		// The four lifecycle entries use __export__ instead of a handler getter, and their names
		// keep the capital O of the private Java methods; n_OnCreate and n_onCreate would
		// therefore be different bindings.
		__md_methods = 
			"n_onGetTemplate:()Landroidx/car/app/model/Template;:GetOnGetTemplateHandler\n" +
			"n_OnCreate:()V:__export__\n" +
			"n_OnStart:()V:__export__\n" +
			"n_OnStop:()V:__export__\n" +
			"n_OnDestroy:()V:__export__\n" +
			"n_onClick:()V:GetOnClickHandler:AndroidX.Car.App.Model.IOnClickListenerInvoker, Xamarin.AndroidX.Car.App.App\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.AlertLongScreen, UbiParkAppLib.Droid", AlertLongScreen.class, __md_methods);
	}


	public AlertLongScreen (androidx.car.app.CarContext p0)
	{
		super (p0);
		if (getClass () == AlertLongScreen.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.AlertLongScreen, UbiParkAppLib.Droid", "AndroidX.Car.App.CarContext, Xamarin.AndroidX.Car.App.App", this, new java.lang.Object[] { p0 });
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


	/**
	 * Private is enough here because the lifecycle library finds this method through its
	 * annotation, not through an override.
	 */
	@androidx.lifecycle.OnLifecycleEvent (androidx.lifecycle.Lifecycle.Event.ON_CREATE)
	private void OnCreate ()
	{
		n_OnCreate ();
	}

	private native void n_OnCreate ();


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


	@androidx.lifecycle.OnLifecycleEvent (androidx.lifecycle.Lifecycle.Event.ON_DESTROY)
	private void OnDestroy ()
	{
		n_OnDestroy ();
	}

	private native void n_OnDestroy ();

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

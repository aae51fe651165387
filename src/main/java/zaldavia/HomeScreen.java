/*
 * A car app Screen that also observes its own lifecycle and listens for Google Play services Task
 * results, with all of its behavior in the managed peer. When the instance is registered as a
 * lifecycle observer, the annotated private methods receive the ON_CREATE, ON_START, ON_STOP and
 * ON_DESTROY events, and each one forwards to a native method. onGetTemplate, onSuccess and
 * onFailure forward the same way, so the peer sees lifecycle, rendering and task outcomes through
 * one object.
 */
package zaldavia;

public class HomeScreen
	extends androidx.car.app.Screen
	implements
		mono.android.IGCUserPeer,
		androidx.lifecycle.LifecycleObserver,
		com.google.android.gms.tasks.OnSuccessListener,
		com.google.android.gms.tasks.OnFailureListener
{

	public static final String __md_methods;
	// Binds the native method table to the managed peer type
	static {
		__md_methods = 
			"n_OnCreate:()V:__export__\n" +
			"n_OnStart:()V:__export__\n" +
			"n_OnStop:()V:__export__\n" +
			"n_OnDestroy:()V:__export__\n" +
			"n_onGetTemplate:()Landroidx/car/app/model/Template;:GetOnGetTemplateHandler\n" +
			"n_onSuccess:(Ljava/lang/Object;)V:GetOnSuccess_Ljava_lang_Object_Handler:Android.Gms.Tasks.IOnSuccessListenerInvoker, Xamarin.GooglePlayServices.Tasks\n" +
			"n_onFailure:(Ljava/lang/Exception;)V:GetOnFailure_Ljava_lang_Exception_Handler:Android.Gms.Tasks.IOnFailureListenerInvoker, Xamarin.GooglePlayServices.Tasks\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.HomeScreen, UbiParkAppLib.Droid", HomeScreen.class, __md_methods);
	}


	public HomeScreen (androidx.car.app.CarContext context)
	{
		super (context);
		if (getClass () == HomeScreen.class) {
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.HomeScreen, UbiParkAppLib.Droid", "AndroidX.Car.App.CarContext, Xamarin.AndroidX.Car.App.App", this, new java.lang.Object[] { context });
		}
	}

	@androidx.lifecycle.OnLifecycleEvent (value=androidx.lifecycle.Lifecycle.Event.ON_CREATE)
	private void OnCreate ()
	{
		n_OnCreate ();
	}

	private native void n_OnCreate ();


	@androidx.lifecycle.OnLifecycleEvent (value=androidx.lifecycle.Lifecycle.Event.ON_START)
	private void OnStart ()
	{
		n_OnStart ();
	}

	private native void n_OnStart ();


	@androidx.lifecycle.OnLifecycleEvent (value=androidx.lifecycle.Lifecycle.Event.ON_STOP)
	private void OnStop ()
	{
		n_OnStop ();
	}

	private native void n_OnStop ();


	@androidx.lifecycle.OnLifecycleEvent (value=androidx.lifecycle.Lifecycle.Event.ON_DESTROY)
	private void OnDestroy ()
	{
		n_OnDestroy ();
	}

	private native void n_OnDestroy ();


	public androidx.car.app.model.Template onGetTemplate ()
	{
		return n_onGetTemplate ();
	}

	private native androidx.car.app.model.Template n_onGetTemplate ();


	/**
	 * result is typed Object because OnSuccessListener is implemented here without a type
	 * argument.
	 */
	public void onSuccess (java.lang.Object result)
	{
		n_onSuccess (result);
	}

	private native void n_onSuccess (java.lang.Object result);


	public void onFailure (java.lang.Exception exception)
	{
		n_onFailure (exception);
	}

	private native void n_onFailure (java.lang.Exception exception);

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

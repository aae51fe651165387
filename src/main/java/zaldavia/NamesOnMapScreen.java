/*
 * Java-side peer for a car app Screen whose behaviour lives in managed .NET code. Loading the
 * class registers the native method table, and construction activates the matching managed object.
 * After that, every Screen, lifecycle and Play Services task callback goes unchanged to a native
 * method. ON_CREATE, ON_START and ON_DESTROY events, template requests, and task success or
 * failure all end up in that managed peer.
 */
package zaldavia;

import androidx.car.app.Screen;

import mono.android.IGCUserPeer;

public class NamesOnMapScreen
	extends
		Screen
	implements
		IGCUserPeer,
		androidx.lifecycle.LifecycleObserver,
		com.google.android.gms.tasks.OnSuccessListener,
		com.google.android.gms.tasks.OnFailureListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-terminated entry gives a native method name, its JNI signature and the
		// handler the runtime binds it to; the task listener entries also name an invoker type and
		// its assembly.
		__md_methods = 
			"n_OnCreate:()V:__export__\n" +
			"n_OnStart:()V:__export__\n" +
			"n_OnDestroy:()V:__export__\n" +
			"n_onGetTemplate:()Landroidx/car/app/model/Template;:GetOnGetTemplateHandler\n" +
			"n_onSuccess:(Ljava/lang/Object;)V:GetOnSuccess_Ljava_lang_Object_Handler:Android.Gms.Tasks.IOnSuccessListenerInvoker, Xamarin.GooglePlayServices.Tasks\n" +
			"n_onFailure:(Ljava/lang/Exception;)V:GetOnFailure_Ljava_lang_Exception_Handler:Android.Gms.Tasks.IOnFailureListenerInvoker, Xamarin.GooglePlayServices.Tasks\n" +
			"";
		// Binds this Java class to the managed type named as "Type, Assembly", which lets the
		// native methods below resolve at runtime.
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.NamesOnMapScreen, UbiParkAppLib.Droid", NamesOnMapScreen.class, __md_methods);
	}


	public NamesOnMapScreen (androidx.car.app.CarContext context)
	{
		super (context);
		// Only the exact class activates its managed peer here, passing the CarContext as the
		// single argument; a subclass skips this step.
		if (getClass () == NamesOnMapScreen.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.NamesOnMapScreen, UbiParkAppLib.Droid", "AndroidX.Car.App.CarContext, Xamarin.AndroidX.Car.App.App", this, new java.lang.Object[] { context });
	}

	/**
	 * The lifecycle library calls this on ON_CREATE while this object observes the screen's
	 * lifecycle.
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


	public androidx.car.app.model.Template onGetTemplate ()
	{
		return n_onGetTemplate ();
	}

	private native androidx.car.app.model.Template n_onGetTemplate ();


	/**
	 * The task result arrives as a plain Object and is forwarded as is.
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

	/**
	 * Holds strong Java references to objects added below, so they stay reachable as long as this
	 * object is; it is created only on the first add.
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
		// Clearing empties the list but keeps it allocated; a call before any add does nothing.
		if (refList != null)
			refList.clear ();
	}
}

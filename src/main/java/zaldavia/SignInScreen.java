/*
 * Car app Screen that also acts as its own click listener and lifecycle observer, with all
 * behaviour in managed code. ON_CREATE, ON_START and ON_DESTROY events, template requests and
 * clicks each go straight to a native method registered when the class loads. Construction
 * activates the managed object with the CarContext, so it exists before any of these callbacks can
 * reach it.
 */
package zaldavia;

import androidx.car.app.Screen;

import mono.android.IGCUserPeer;

public class SignInScreen
	extends
		Screen
	implements
		IGCUserPeer,
		androidx.lifecycle.LifecycleObserver,
		androidx.car.app.model.OnClickListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Three lifecycle entries use __export__, onGetTemplate names its handler getter, and
		// onClick also names the click listener invoker and its assembly.
		__md_methods = 
			"n_OnCreate:()V:__export__\n" +
			"n_OnStart:()V:__export__\n" +
			"n_OnDestroy:()V:__export__\n" +
			"n_onGetTemplate:()Landroidx/car/app/model/Template;:GetOnGetTemplateHandler\n" +
			"n_onClick:()V:GetOnClickHandler:AndroidX.Car.App.Model.IOnClickListenerInvoker, Xamarin.AndroidX.Car.App.App\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.SignInScreen, UbiParkAppLib.Droid", SignInScreen.class, __md_methods);
	}


	public SignInScreen (androidx.car.app.CarContext context)
	{
		super (context);
		// Only the exact class activates its managed peer, passing the CarContext as the single
		// argument.
		if (getClass () == SignInScreen.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.SignInScreen, UbiParkAppLib.Droid", "AndroidX.Car.App.CarContext, Xamarin.AndroidX.Car.App.App", this, new java.lang.Object[] { context });
	}

	/**
	 * The lifecycle library calls this on ON_CREATE while this screen observes its lifecycle.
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


	/**
	 * The template is built by the native side on each request.
	 */
	public androidx.car.app.model.Template onGetTemplate ()
	{
		return n_onGetTemplate ();
	}

	private native androidx.car.app.model.Template n_onGetTemplate ();


	/**
	 * Because the screen is itself an OnClickListener, it can be registered as the click target of
	 * its own template elements.
	 */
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

	/**
	 * Clearing keeps the list allocated; a call before any add has no effect.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}

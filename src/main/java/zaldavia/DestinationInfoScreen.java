/*
 * Bridges a car-app Screen to a .NET implementation: every callback it gets is forwarded unchanged
 * to a native method whose body runs in managed code. These callbacks are lifecycle
 * create/start/stop/destroy, the host's template request, a click, and the success or failure of a
 * Play services Task. The static block registers those native methods with the Mono runtime before
 * any instance exists. The constructor then creates the managed counterpart, and refList holds
 * Java objects that counterpart needs kept reachable.
 */
package zaldavia;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.OnClickListener;
import androidx.car.app.model.Template;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import mono.android.IGCUserPeer;

public class DestinationInfoScreen extends Screen implements IGCUserPeer, OnClickListener, LifecycleObserver, OnSuccessListener, OnFailureListener {
	/**
	 * Each newline-separated entry gives a native method name, its JNI signature and a handler
	 * connector, plus an invoker type for interface methods; the trailing empty string only closes
	 * the concatenation.
	 */
	public static final String __md_methods;
	// Binds the native callbacks to the managed type
	static {
		__md_methods = 
			"n_OnCreate:()V:__export__\n" +
			"n_OnStart:()V:__export__\n" +
			"n_OnStop:()V:__export__\n" +
			"n_OnDestroy:()V:__export__\n" +
			"n_onGetTemplate:()Landroidx/car/app/model/Template;:GetOnGetTemplateHandler\n" +
			"n_onClick:()V:GetOnClickHandler:AndroidX.Car.App.Model.IOnClickListenerInvoker, Xamarin.AndroidX.Car.App.App\n" +
			"n_onSuccess:(Ljava/lang/Object;)V:GetOnSuccess_Ljava_lang_Object_Handler:Android.Gms.Tasks.IOnSuccessListenerInvoker, Xamarin.GooglePlayServices.Tasks\n" +
			"n_onFailure:(Ljava/lang/Exception;)V:GetOnFailure_Ljava_lang_Exception_Handler:Android.Gms.Tasks.IOnFailureListenerInvoker, Xamarin.GooglePlayServices.Tasks\n" +
			"";
		// Registration binds the n_ declarations below to managed code, so it has to run, as class
		// initialisation guarantees, before any of them is called.
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.DestinationInfoScreen, UbiParkAppLib.Droid", DestinationInfoScreen.class, __md_methods);
	}


	public DestinationInfoScreen (@NonNull CarContext carContext)
	{
		super(carContext);
		// A subclass fails this test and activates its own managed type instead, so exactly one
		// managed object is created per Java instance, receiving the same CarContext.
		if (getClass () == DestinationInfoScreen.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.DestinationInfoScreen, UbiParkAppLib.Droid", "AndroidX.Car.App.CarContext, Xamarin.AndroidX.Car.App.App", this, new java.lang.Object[] {carContext });
	}


	/**
	 * Runs through reflection only after this screen is added as an observer of a Lifecycle; being
	 * private does not stop that dispatch.
	 */
	@OnLifecycleEvent (value = Lifecycle.Event.ON_CREATE)
	private void OnCreate ()
	{
		n_OnCreate ();
	}

	private native void n_OnCreate ();


	@OnLifecycleEvent (value = Lifecycle.Event.ON_START)
	private void OnStart ()
	{
		n_OnStart ();
	}

	private native void n_OnStart ();


	@OnLifecycleEvent (value = Lifecycle.Event.ON_STOP)
	private void OnStop ()
	{
		n_OnStop ();
	}

	private native void n_OnStop ();


	@OnLifecycleEvent (value = Lifecycle.Event.ON_DESTROY)
	private void OnDestroy ()
	{
		n_OnDestroy ();
	}

	private native void n_OnDestroy ();


	@Override
	public Template onGetTemplate ()
	{
		// Nothing is cached, so each template request from the host reaches managed code and gets
		// whatever Template it builds.
		return n_onGetTemplate ();
	}

	private native Template n_onGetTemplate ();


	@Override
	public void onClick ()
	{
		n_onClick ();
	}

	private native void n_onClick ();


	@Override
	public void onSuccess (Object p0)
	{
		// p0 is the Task's result as a plain Object; it is passed on without a cast or null check.
		n_onSuccess (p0);
	}

	private native void n_onSuccess (Object p0);


	@Override
	public void onFailure (Exception p0)
	{
		n_onFailure (p0);
	}

	private native void n_onFailure (Exception p0);

	private java.util.ArrayList refList;
	/**
	 * Adding obj makes it reachable from this Java object, so the Java collector keeps it while
	 * this peer lives; adding the same object twice stores it twice.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created lazily, on the first added reference.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// A null list means nothing was ever added; clear drops every held reference but keeps the
		// list for reuse.
		if (refList != null)
			refList.clear ();
	}
}

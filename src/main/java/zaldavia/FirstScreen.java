/*
 * Backs a car-app Screen with managed code, forwarding its create and destroy lifecycle events,
 * template requests and the outcome of a Play services Task. Success and failure each go to their
 * own native method. The static block registers these five methods with the Mono runtime, and the
 * constructor activates the managed counterpart with the CarContext. refList keeps Java objects
 * reachable for that counterpart.
 */
package zaldavia;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Template;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import mono.android.IGCUserPeer;

public class FirstScreen extends Screen implements IGCUserPeer, LifecycleObserver, OnSuccessListener, OnFailureListener {
	public static final String __md_methods;
	// Binds the native callbacks to the managed type
	static {
		// Lifecycle entries are exported by name; the Task entries also name the invoker types for
		// OnSuccessListener and OnFailureListener.
		__md_methods = 
			"n_OnCreate:()V:__export__\n" +
			"n_OnDestroy:()V:__export__\n" +
			"n_onGetTemplate:()Landroidx/car/app/model/Template;:GetOnGetTemplateHandler\n" +
			"n_onSuccess:(Ljava/lang/Object;)V:GetOnSuccess_Ljava_lang_Object_Handler:Android.Gms.Tasks.IOnSuccessListenerInvoker, Xamarin.GooglePlayServices.Tasks\n" +
			"n_onFailure:(Ljava/lang/Exception;)V:GetOnFailure_Ljava_lang_Exception_Handler:Android.Gms.Tasks.IOnFailureListenerInvoker, Xamarin.GooglePlayServices.Tasks\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.FirstScreen, UbiParkAppLib.Droid", FirstScreen.class, __md_methods);
	}


	public FirstScreen (@NonNull CarContext carContext)
	{
		super(carContext);
		// Subclasses skip activation here, so a single managed object is created per instance.
		if (getClass () == FirstScreen.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.FirstScreen, UbiParkAppLib.Droid", "AndroidX.Car.App.CarContext, Xamarin.AndroidX.Car.App.App", this, new java.lang.Object[] {carContext });
	}


	/**
	 * Dispatched through reflection only while this screen is a registered Lifecycle observer.
	 */
	@OnLifecycleEvent (value = Lifecycle.Event.ON_CREATE)
	private void OnCreate ()
	{
		n_OnCreate ();
	}

	private native void n_OnCreate ();


	@OnLifecycleEvent (value = Lifecycle.Event.ON_DESTROY)
	private void OnDestroy ()
	{
		n_OnDestroy ();
	}

	private native void n_OnDestroy ();


	@Override
	public Template onGetTemplate ()
	{
		// Managed code builds the Template on every host request.
		return n_onGetTemplate ();
	}

	private native Template n_onGetTemplate ();


	@Override
	public void onSuccess (Object p0)
	{
		// p0 is the Task result as an untyped Object, forwarded without a cast.
		n_onSuccess (p0);
	}

	private native void n_onSuccess (Object p0);


	@Override
	public void onFailure (Exception p0)
	{
		// The Task's exception is forwarded as is; this method neither logs nor rethrows it.
		n_onFailure (p0);
	}

	private native void n_onFailure (Exception p0);

	private java.util.ArrayList refList;
	/**
	 * Adds obj to a lazily created list so the Java collector keeps it while this screen lives.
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

/*
 * Backs a car-app Screen that is also its own click listener. Template requests and clicks both go
 * to native methods whose bodies run in managed code. It observes no lifecycle events, so its
 * table, registered in the static block, holds only onGetTemplate and onClick. The constructor
 * passes the CarContext to the managed counterpart.
 */
package zaldavia;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.OnClickListener;
import androidx.car.app.model.Template;

import mono.android.IGCUserPeer;

public class ErrorScreen extends Screen implements IGCUserPeer, OnClickListener {
	public static final String __md_methods;
	// Binds the native callbacks to the managed type
	static {
		__md_methods = 
			"n_onGetTemplate:()Landroidx/car/app/model/Template;:GetOnGetTemplateHandler\n" +
			"n_onClick:()V:GetOnClickHandler:AndroidX.Car.App.Model.IOnClickListenerInvoker, Xamarin.AndroidX.Car.App.App\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.ErrorScreen, UbiParkAppLib.Droid", ErrorScreen.class, __md_methods);
	}


	public ErrorScreen (@NonNull CarContext carContext)
	{
		super(carContext);
		// Runs only for ErrorScreen itself, so a subclass does not trigger a second activation.
		if (getClass () == ErrorScreen.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.ErrorScreen, UbiParkAppLib.Droid", "AndroidX.Car.App.CarContext, Xamarin.AndroidX.Car.App.App", this, new java.lang.Object[] {carContext });
	}


	@Override
	public Template onGetTemplate ()
	{
		// The Template is built fresh by managed code on each call.
		return n_onGetTemplate ();
	}

	private native Template n_onGetTemplate ();


	@Override
	public void onClick ()
	{
		// A click on any element that uses this screen as its listener arrives here with no
		// arguments.
		n_onClick ();
	}

	private native void n_onClick ();

	private java.util.ArrayList refList;
	/**
	 * Keeps obj reachable while the screen lives; the list is created on first use and cleared,
	 * not discarded.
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

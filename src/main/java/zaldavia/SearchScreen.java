/*
 * Car app Screen peer that hands its single callback, onGetTemplate, to managed code. The native
 * method is registered when the class loads, and construction activates the managed object with
 * the CarContext.
 */
package zaldavia;

import androidx.car.app.Screen;

import mono.android.IGCUserPeer;

public class SearchScreen
	extends
		Screen
	implements
		IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onGetTemplate:()Landroidx/car/app/model/Template;:GetOnGetTemplateHandler\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.SearchScreen, UbiParkAppLib.Droid", SearchScreen.class, __md_methods);
	}


	public SearchScreen (androidx.car.app.CarContext context)
	{
		super (context);
		// Subclasses skip this activation; only a direct instance passes its CarContext to the
		// managed constructor.
		if (getClass () == SearchScreen.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.SearchScreen, UbiParkAppLib.Droid", "AndroidX.Car.App.CarContext, Xamarin.AndroidX.Car.App.App", this, new java.lang.Object[] { context });
	}


	/**
	 * Each template request is answered entirely by the native call.
	 */
	public androidx.car.app.model.Template onGetTemplate ()
	{
		return n_onGetTemplate ();
	}

	private native androidx.car.app.model.Template n_onGetTemplate ();

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on the first add and reused after it is cleared.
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

/*
 * Car app Screen peer whose only callback, onGetTemplate, is answered by managed code. Loading the
 * class registers that one native method, and construction activates the managed object with the
 * CarContext.
 */
package zaldavia;

import androidx.car.app.Screen;

import mono.android.IGCUserPeer;

public class SampleScreen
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
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.SampleScreen, UbiParkAppLib.Droid", SampleScreen.class, __md_methods);
	}


	public SampleScreen (androidx.car.app.CarContext context)
	{
		super (context);
		// Only the exact class activates the managed peer, passing the CarContext and its managed
		// type name.
		if (getClass () == SampleScreen.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.SampleScreen, UbiParkAppLib.Droid", "AndroidX.Car.App.CarContext, Xamarin.AndroidX.Car.App.App", this, new java.lang.Object[] { context });
	}


	/**
	 * The template comes straight from the native call, with no checks here.
	 */
	public androidx.car.app.model.Template onGetTemplate ()
	{
		return n_onGetTemplate ();
	}

	private native androidx.car.app.model.Template n_onGetTemplate ();

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Objects added here stay strongly reachable while this screen is.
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

/*
 * A car-app screen that is also its own click listener. onGetTemplate and onClick both forward to
 * native methods registered at class load, so the template and the click response come from the
 * same managed object. The only constructor takes a CarContext, which reaches the managed peer
 * through activation.
 */
package zalrilia;

public class RoutePreviewDemoScreen
	extends androidx.car.app.Screen
	implements
		mono.android.IGCUserPeer,
		androidx.car.app.model.OnClickListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onGetTemplate:()Landroidx/car/app/model/Template;:GetOnGetTemplateHandler\n" +
			"n_onClick:()V:GetOnClickHandler:AndroidX.Car.App.Model.IOnClickListenerInvoker, Xamarin.AndroidX.Car.App.App\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.Car.RoutePreviewDemoScreen, UbiParkAppLib.Droid", RoutePreviewDemoScreen.class, __md_methods);
	}


	public RoutePreviewDemoScreen (androidx.car.app.CarContext context)
	{
		super (context);
		if (getClass () == RoutePreviewDemoScreen.class) {
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.Car.RoutePreviewDemoScreen, UbiParkAppLib.Droid", "AndroidX.Car.App.CarContext, Xamarin.AndroidX.Car.App.App", this, new java.lang.Object[] { context });
		}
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
	 * The list is null until the first monodroidAddReference call, and monodroidClearReferences
	 * does nothing in that null state.
	 */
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

/*
 * Exposes an Android for Cars OnClickListener whose click handling lives in a managed Mono peer.
 * The static block registers the native method table, a constructor activates the managed object,
 * and onClick forwards each click to that peer through a native call. The reference list keeps
 * Java objects reachable for as long as the peer needs them.
 */
package zaldavia;

public class FirstScreen_SampleListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		androidx.car.app.model.OnClickListener
{

	public static final String __md_methods;
	// Binds the native method table to the managed peer type
	static {
		__md_methods = 
			"n_onClick:()V:GetOnClickHandler:AndroidX.Car.App.Model.IOnClickListenerInvoker, Xamarin.AndroidX.Car.App.App\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.FirstScreen+SampleListener, UbiParkAppLib.Droid", FirstScreen_SampleListener.class, __md_methods);
	}


	public FirstScreen_SampleListener ()
	{
		super ();
		// Only an instance of exactly this class activates here; a subclass fails the check so
		// that its own constructor can activate the matching managed type instead.
		if (getClass () == FirstScreen_SampleListener.class) {
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.FirstScreen+SampleListener, UbiParkAppLib.Droid", "", this, new java.lang.Object[] {  });
		}
	}


	public FirstScreen_SampleListener (androidx.car.app.CarContext context)
	{
		super ();
		if (getClass () == FirstScreen_SampleListener.class) {
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.FirstScreen+SampleListener, UbiParkAppLib.Droid", "AndroidX.Car.App.CarContext, Xamarin.AndroidX.Car.App.App", this, new java.lang.Object[] { context });
		}
	}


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

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}

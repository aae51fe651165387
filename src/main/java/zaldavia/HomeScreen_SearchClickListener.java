/*
 * A car app click listener whose managed peer can be activated either bare or bound to a
 * HomeScreen. Both constructors go through the same class check and differ only in the managed
 * signature and the argument array. Clicks reach the peer through the native onClick.
 */
package zaldavia;

public class HomeScreen_SearchClickListener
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
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.HomeScreen+SearchClickListener, UbiParkAppLib.Droid", HomeScreen_SearchClickListener.class, __md_methods);
	}


	public HomeScreen_SearchClickListener ()
	{
		super ();
		if (getClass () == HomeScreen_SearchClickListener.class) {
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.HomeScreen+SearchClickListener, UbiParkAppLib.Droid", "", this, new java.lang.Object[] {  });
		}
	}


	public HomeScreen_SearchClickListener (zaldavia.HomeScreen screen)
	{
		super ();
		if (getClass () == HomeScreen_SearchClickListener.class) {
			// The signature string has to match a managed constructor that takes the managed
			// HomeScreen type, which is the type the Java HomeScreen argument maps to.
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.HomeScreen+SearchClickListener, UbiParkAppLib.Droid", "UbiParkAppLib.Droid.CarAppService.HomeScreen, UbiParkAppLib.Droid", this, new java.lang.Object[] { screen });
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

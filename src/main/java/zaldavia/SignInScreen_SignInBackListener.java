/*
 * Turns a click on a car app UI element into a call on a managed listener peer: onClick forwards
 * to a native method registered in the static block. Either constructor activates the peer, and
 * the second also passes the given screen as the peer's constructor argument.
 */
package zaldavia;

public class SignInScreen_SignInBackListener
	extends
		java.lang.Object
	implements
		mono.android.IGCUserPeer,
		androidx.car.app.model.OnClickListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onClick:()V:GetOnClickHandler:AndroidX.Car.App.Model.IOnClickListenerInvoker, Xamarin.AndroidX.Car.App.App\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.SignInScreen+SignInBackListener, UbiParkAppLib.Droid", SignInScreen_SignInBackListener.class, __md_methods);
	}

	public SignInScreen_SignInBackListener ()
	{
		super ();
		if (getClass () == SignInScreen_SignInBackListener.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.SignInScreen+SignInBackListener, UbiParkAppLib.Droid", "", this, new java.lang.Object[] {  });
	}

	public SignInScreen_SignInBackListener (zaldavia.SignInScreen screen)
	{
		super ();
		// The single parameter type named here lines up with the one argument in the array.
		if (getClass () == SignInScreen_SignInBackListener.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.SignInScreen+SignInBackListener, UbiParkAppLib.Droid", "UbiParkAppLib.Droid.CarAppService.SignInScreen, UbiParkAppLib.Droid", this, new java.lang.Object[] { screen });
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

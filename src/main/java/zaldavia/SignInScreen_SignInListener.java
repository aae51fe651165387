/*
 * Forwards clicks on a car app UI element to a managed listener peer: the static block registers
 * the native onClick handler, either constructor activates the peer, and each onClick call passes
 * straight through to it.
 */
package zaldavia;

public class SignInScreen_SignInListener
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
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.SignInScreen+SignInListener, UbiParkAppLib.Droid", SignInScreen_SignInListener.class, __md_methods);
	}

	public SignInScreen_SignInListener ()
	{
		super ();
		if (getClass () == SignInScreen_SignInListener.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.SignInScreen+SignInListener, UbiParkAppLib.Droid", "", this, new java.lang.Object[] {  });
	}

	public SignInScreen_SignInListener (zaldavia.SignInScreen screen)
	{
		super ();
		// The peer's constructor receives the screen as its one argument; the no-argument form
		// above passes no arguments at all.
		if (getClass () == SignInScreen_SignInListener.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.SignInScreen+SignInListener, UbiParkAppLib.Droid", "UbiParkAppLib.Droid.CarAppService.SignInScreen, UbiParkAppLib.Droid", this, new java.lang.Object[] { screen });
	}

	public void onClick ()
	{
		n_onClick ();
	}

	private native void n_onClick ();

	/**
	 * Created on first add; each added object, duplicates included, stays referenced here until
	 * monodroidClearReferences empties the list.
	 */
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

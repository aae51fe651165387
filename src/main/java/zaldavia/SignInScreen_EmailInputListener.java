/*
 * Listener for completed text input in a car app sign-in method; the entered text goes unchanged
 * to managed code. Either constructor activates the managed peer, and the second one passes the
 * SignInScreen it is built with.
 */
package zaldavia;

import mono.android.IGCUserPeer;

public class SignInScreen_EmailInputListener
	extends
		java.lang.Object
	implements
		IGCUserPeer,
		androidx.car.app.model.signin.InputSignInMethod.OnInputCompletedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// A single entry binds onInputCompleted to the invoker of the sign-in input listener in
		// the named assembly.
		__md_methods = 
			"n_onInputCompleted:(Ljava/lang/String;)V:GetOnInputCompleted_Ljava_lang_String_Handler:AndroidX.Car.App.Model.SignIn.InputSignInMethod/IOnInputCompletedListenerInvoker, Xamarin.AndroidX.Car.App.App\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.SignInScreen+EmailInputListener, UbiParkAppLib.Droid", SignInScreen_EmailInputListener.class, __md_methods);
	}


	public SignInScreen_EmailInputListener ()
	{
		super ();
		// Activation without arguments runs only for a direct instance of this class.
		if (getClass () == SignInScreen_EmailInputListener.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.SignInScreen+EmailInputListener, UbiParkAppLib.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The screen is passed to TypeManager.Activate together with its managed type name, which
	 * selects the managed constructor that takes a SignInScreen.
	 */
	public SignInScreen_EmailInputListener (SignInScreen screen)
	{
		super ();
		if (getClass () == SignInScreen_EmailInputListener.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.SignInScreen+EmailInputListener, UbiParkAppLib.Droid", "UbiParkAppLib.Droid.CarAppService.SignInScreen, UbiParkAppLib.Droid", this, new java.lang.Object[] { screen });
	}


	/**
	 * Called once input is completed; the text goes to the native method as is.
	 */
	public void onInputCompleted (java.lang.String text)
	{
		n_onInputCompleted (text);
	}

	private native void n_onInputCompleted (java.lang.String text);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing empties the list but keeps it for later adds.
		if (refList != null)
			refList.clear ();
	}
}

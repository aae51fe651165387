/*
 * Bridges the car app SearchTemplate callbacks to a managed peer. Editing the text calls
 * onSearchTextChanged and submitting it calls onSearchSubmitted, and each passes the text
 * unchanged to a native method. The peer can be activated with no arguments or bound to a
 * SearchScreen.
 */
package zaldavia;

public class MySearchCallback
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		androidx.car.app.model.SearchTemplate.SearchCallback
{

	public static final String __md_methods;
	// Binds the native method table to the managed peer type
	static {
		__md_methods = 
			"n_onSearchSubmitted:(Ljava/lang/String;)V:GetOnSearchSubmitted_Ljava_lang_String_Handler:AndroidX.Car.App.Model.SearchTemplate/ISearchCallbackInvoker, Xamarin.AndroidX.Car.App.App\n" +
			"n_onSearchTextChanged:(Ljava/lang/String;)V:GetOnSearchTextChanged_Ljava_lang_String_Handler:AndroidX.Car.App.Model.SearchTemplate/ISearchCallbackInvoker, Xamarin.AndroidX.Car.App.App\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.MySearchCallback, UbiParkAppLib.Droid", MySearchCallback.class, __md_methods);
	}


	public MySearchCallback ()
	{
		super ();
		if (getClass () == MySearchCallback.class) {
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.MySearchCallback, UbiParkAppLib.Droid", "", this, new java.lang.Object[] {  });
		}
	}


	/**
	 * The Java parameter type is zaldavia.SearchScreen while the signature names the managed type,
	 * so both must denote the same peer.
	 */
	public MySearchCallback (zaldavia.SearchScreen screen)
	{
		super ();
		if (getClass () == MySearchCallback.class) {
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.MySearchCallback, UbiParkAppLib.Droid", "UbiParkAppLib.Droid.CarAppService.SearchScreen, UbiParkAppLib.Droid", this, new java.lang.Object[] { screen });
		}
	}


	public void onSearchSubmitted (java.lang.String searchText)
	{
		// searchText goes to the peer as received; no trimming or null check happens here.
		n_onSearchSubmitted (searchText);
	}

	private native void n_onSearchSubmitted (java.lang.String searchText);


	public void onSearchTextChanged (java.lang.String searchText)
	{
		n_onSearchTextChanged (searchText);
	}

	private native void n_onSearchTextChanged (java.lang.String searchText);

	/**
	 * Holds strong references on behalf of the peer and is created on the first add.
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

/*
 * Search callback whose two events, text changes and submissions, are handled in managed code. Of
 * the two constructors, the no-argument one activates a managed peer without arguments. The other
 * passes a PlaceScreen so that the managed peer is built with that screen. Both events forward the
 * search string unchanged to their native methods.
 */
package zaldavia;

import mono.android.IGCUserPeer;

public class PlaceScreen_SearchSearchCallback
	extends
		java.lang.Object
	implements
		IGCUserPeer,
		androidx.car.app.model.SearchTemplate.SearchCallback
{
/** @hide */
	public static final String __md_methods;
	static {
		// Both entries bind to the SearchTemplate callback invoker in the named assembly, one for
		// each callback method.
		__md_methods = 
			"n_onSearchSubmitted:(Ljava/lang/String;)V:GetOnSearchSubmitted_Ljava_lang_String_Handler:AndroidX.Car.App.Model.SearchTemplate/ISearchCallbackInvoker, Xamarin.AndroidX.Car.App.App\n" +
			"n_onSearchTextChanged:(Ljava/lang/String;)V:GetOnSearchTextChanged_Ljava_lang_String_Handler:AndroidX.Car.App.Model.SearchTemplate/ISearchCallbackInvoker, Xamarin.AndroidX.Car.App.App\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.PlaceScreen+SearchSearchCallback, UbiParkAppLib.Droid", PlaceScreen_SearchSearchCallback.class, __md_methods);
	}


	public PlaceScreen_SearchSearchCallback ()
	{
		super ();
		// Activation without arguments runs only when the exact class is constructed.
		if (getClass () == PlaceScreen_SearchSearchCallback.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.PlaceScreen+SearchSearchCallback, UbiParkAppLib.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The screen goes through TypeManager.Activate, and the managed type name supplied with it
	 * selects the managed constructor that takes a screen.
	 */
	public PlaceScreen_SearchSearchCallback (PlaceScreen screen)
	{
		super ();
		if (getClass () == PlaceScreen_SearchSearchCallback.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.PlaceScreen+SearchSearchCallback, UbiParkAppLib.Droid", "UbiParkAppLib.Droid.CarAppService.PlaceScreen, UbiParkAppLib.Droid", this, new java.lang.Object[] { screen });
	}


	/**
	 * Called by the car app library when a search is submitted; the text is passed on unchanged.
	 */
	public void onSearchSubmitted (java.lang.String searchText)
	{
		n_onSearchSubmitted (searchText);
	}

	private native void n_onSearchSubmitted (java.lang.String searchText);


	/**
	 * Called as the search text changes, so this may fire many times before a submit.
	 */
	public void onSearchTextChanged (java.lang.String searchText)
	{
		n_onSearchTextChanged (searchText);
	}

	private native void n_onSearchTextChanged (java.lang.String searchText);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing empties the list but keeps it; nothing happens if no reference was ever added.
		if (refList != null)
			refList.clear ();
	}
}

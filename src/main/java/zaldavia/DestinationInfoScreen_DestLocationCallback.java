/*
 * Receives location updates for managed code: onLocationResult hands each LocationResult straight
 * to a native method whose body runs on the .NET side. The static block registers that one method
 * with the Mono runtime, the no-argument constructor creates the managed counterpart, and refList
 * keeps Java objects alive for it.
 */
package zaldavia;

import crc64e95e69e34d869711.LocationCallback;

import mono.android.IGCUserPeer;

public class DestinationInfoScreen_DestLocationCallback extends LocationCallback implements IGCUserPeer {
	public static final String __md_methods;
	// Binds the native callbacks to the managed type
	static {
		__md_methods = 
			"n_onLocationResult:(Lcom/google/android/gms/location/LocationResult;)V:GetOnLocationResult_Lcom_google_android_gms_location_LocationResult_Handler\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.DestinationInfoScreen+DestLocationCallback, UbiParkAppLib.Droid", DestinationInfoScreen_DestLocationCallback.class, __md_methods);
	}


	public DestinationInfoScreen_DestLocationCallback ()
	{
		super ();
		// Only this exact class activates here; a subclass activates its own managed type,
		// avoiding a second managed object.
		if (getClass () == DestinationInfoScreen_DestLocationCallback.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.DestinationInfoScreen+DestLocationCallback, UbiParkAppLib.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onLocationResult (com.google.android.gms.location.LocationResult p0)
	{
		// No filtering happens here, so every result, including one with no locations, reaches
		// managed code.
		n_onLocationResult (p0);
	}

	private native void n_onLocationResult (com.google.android.gms.location.LocationResult p0);

	private java.util.ArrayList refList;
	/**
	 * Holding obj here keeps it from being collected while this callback lives; the list is
	 * created on first use.
	 */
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

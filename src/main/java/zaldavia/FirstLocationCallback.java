/*
 * Receives location updates for managed code: each LocationResult passed to onLocationResult goes
 * to a native method registered with the Mono runtime in the static block. The no-argument
 * constructor activates the managed counterpart, and refList keeps Java objects alive for it.
 */
package zaldavia;

import com.google.android.gms.location.LocationResult;

import crc64e95e69e34d869711.LocationCallback;

import mono.android.IGCUserPeer;

public class FirstLocationCallback extends LocationCallback implements IGCUserPeer {
	public static final String __md_methods;
	// Binds the native callbacks to the managed type
	static {
		__md_methods = 
			"n_onLocationResult:(Lcom/google/android/gms/location/LocationResult;)V:GetOnLocationResult_Lcom_google_android_gms_location_LocationResult_Handler\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.FirstLocationCallback, UbiParkAppLib.Droid", FirstLocationCallback.class, __md_methods);
	}


	public FirstLocationCallback ()
	{
		super ();
		// Only the exact class activates; subclasses handle their own managed type.
		if (getClass () == FirstLocationCallback.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.FirstLocationCallback, UbiParkAppLib.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onLocationResult (LocationResult p0)
	{
		// The result is forwarded unchecked, so a null or empty result reaches managed code as is.
		n_onLocationResult (p0);
	}

	private native void n_onLocationResult (LocationResult p0);

	private java.util.ArrayList refList;
	/**
	 * Pins obj against collection for this callback's lifetime; repeated adds store repeated
	 * entries.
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

/*
 * Has the same shape as the home screen's location callback but is bound to a separate managed
 * type, so each registers its own method table under its own name and their results reach
 * different peers. onLocationResult forwards each LocationResult to the native handler.
 */
package zaldavia;

public class NameLocationCallback
	extends crc64e95e69e34d869711.LocationCallback
	implements
		mono.android.IGCUserPeer
{

	public static final String __md_methods;
	// Binds the native method table to the managed peer type
	static {
		__md_methods = 
			"n_onLocationResult:(Lcom/google/android/gms/location/LocationResult;)V:GetOnLocationResult_Lcom_google_android_gms_location_LocationResult_Handler\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.NameLocationCallback, UbiParkAppLib.Droid", NameLocationCallback.class, __md_methods);
	}


	public NameLocationCallback ()
	{
		super ();
		if (getClass () == NameLocationCallback.class) {
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.NameLocationCallback, UbiParkAppLib.Droid", "", this, new java.lang.Object[] {  });
		}
	}


	public void onLocationResult (com.google.android.gms.location.LocationResult result)
	{
		n_onLocationResult (result);
	}

	private native void n_onLocationResult (com.google.android.gms.location.LocationResult result);

	private java.util.ArrayList refList;
	/**
	 * The list grows with each add, duplicates included, until monodroidClearReferences empties
	 * it.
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

/*
 * Application peer that on construction only records itself as the Mono package manager's context.
 * It registers no native methods, and refList keeps objects handed over by the runtime reachable
 * until cleared.
 */
package lanlera;

public class MainApplication
	extends crc643387a08acbe69b14.ShinyAndroidApplication_1
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
	}


	public MainApplication ()
	{
		super ();
		mono.MonoPackageManager.setContext (this);
	}

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}

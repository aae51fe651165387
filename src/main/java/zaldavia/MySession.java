/*
 * A car app Session whose work is done by a managed peer. The host asks it for the first Screen
 * through onCreateScreen, and later configuration changes and new intents are forwarded the same
 * way. Each public method only calls its native twin, so return values and errors come from the
 * peer.
 */
package zaldavia;

public class MySession
	extends androidx.car.app.Session
	implements
		mono.android.IGCUserPeer
{

	public static final String __md_methods;
	// Binds the native method table to the managed peer type
	static {
		__md_methods = 
			"n_onCreateScreen:(Landroid/content/Intent;)Landroidx/car/app/Screen;:GetOnCreateScreen_Landroid_content_Intent_Handler\n" +
			"n_onCarConfigurationChanged:(Landroid/content/res/Configuration;)V:GetOnCarConfigurationChanged_Landroid_content_res_Configuration_Handler\n" +
			"n_onNewIntent:(Landroid/content/Intent;)V:GetOnNewIntent_Landroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.CarAppService.MySession, UbiParkAppLib.Droid", MySession.class, __md_methods);
	}


	/**
	 * Only a no-argument constructor exists, matching the Session base and the empty managed
	 * signature below.
	 */
	public MySession ()
	{
		super ();
		if (getClass () == MySession.class) {
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.CarAppService.MySession, UbiParkAppLib.Droid", "", this, new java.lang.Object[] {  });
		}
	}


	public androidx.car.app.Screen onCreateScreen (android.content.Intent intent)
	{
		// The Screen returned here is the session's root screen, and it comes straight from the
		// peer.
		return n_onCreateScreen (intent);
	}

	private native androidx.car.app.Screen n_onCreateScreen (android.content.Intent intent);


	public void onCarConfigurationChanged (android.content.res.Configuration configuration)
	{
		n_onCarConfigurationChanged (configuration);
	}

	private native void n_onCarConfigurationChanged (android.content.res.Configuration configuration);


	public void onNewIntent (android.content.Intent intent)
	{
		n_onNewIntent (intent);
	}

	private native void n_onNewIntent (android.content.Intent intent);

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

/*
 * Relays a car app session's callbacks to a managed peer: the host's request for a screen, car
 * configuration changes and new intents each go straight to a native method that the peer
 * implements. The static block registers all three methods when the class loads, before any
 * instance can call them, and the no-argument constructor activates the peer.
 */
package auto;

public class NavigationSession
	extends
		androidx.car.app.Session
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-terminated entry joins a native method name, its JNI signature and the
		// managed handler getter with colons.
		__md_methods = 
			"n_onCreateScreen:(Landroid/content/Intent;)Landroidx/car/app/Screen;:GetOnCreateScreen_Landroid_content_Intent_Handler\n" +
			"n_onCarConfigurationChanged:(Landroid/content/res/Configuration;)V:GetOnCarConfigurationChanged_Landroid_content_res_Configuration_Handler\n" +
			"n_onNewIntent:(Landroid/content/Intent;)V:GetOnNewIntent_Landroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.Auto.NavigationSession, UbiParkAppLib.Droid", NavigationSession.class, __md_methods);
	}

	public NavigationSession ()
	{
		super ();
		if (getClass () == NavigationSession.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.Auto.NavigationSession, UbiParkAppLib.Droid", "", this, new java.lang.Object[] {  });
	}

	public androidx.car.app.Screen onCreateScreen (android.content.Intent intent)
	{
		// The screen the peer returns goes back to the caller unchanged.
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

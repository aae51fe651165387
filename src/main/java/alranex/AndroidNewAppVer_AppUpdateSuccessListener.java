/*
 * Passes a Play Core task's success result to managed code. When the class loads, it registers its
 * native method list with the mono.android runtime. The constructor binds a managed peer, and
 * onSuccess hands the result object unchanged to the native side.
 */
package alranex;

public class AndroidNewAppVer_AppUpdateSuccessListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.google.android.play.core.tasks.OnSuccessListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onSuccess:(Ljava/lang/Object;)V:GetOnSuccess_Ljava_lang_Object_Handler:Xamarin.Google.Android.Play.Core.Tasks.IOnSuccessListenerInvoker, Xamarin.Google.Android.Play.Core\n" +
			"";
		// Registration runs once, when the class is initialised and before any instance exists, so
		// n_onSuccess is registered before a callback can reach it.
		mono.android.Runtime.register ("UbiParkAppLib.Droid.DependencyServices.AndroidNewAppVer+AppUpdateSuccessListener, UbiParkAppLib.Droid", AndroidNewAppVer_AppUpdateSuccessListener.class, __md_methods);
	}


	public AndroidNewAppVer_AppUpdateSuccessListener ()
	{
		super ();
		// Comparing the exact class means activation runs only when this class itself is
		// constructed, not a subclass.
		if (getClass () == AndroidNewAppVer_AppUpdateSuccessListener.class) {
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.DependencyServices.AndroidNewAppVer+AppUpdateSuccessListener, UbiParkAppLib.Droid", "", this, new java.lang.Object[] {  });
		}
	}


	@Override
	public void onSuccess (java.lang.Object result)
	{
		n_onSuccess (result);
	}

	private native void n_onSuccess (java.lang.Object result);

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

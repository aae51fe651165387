/*
 * Bridges an Android activity to a managed peer in the Mono runtime. Each lifecycle and callback
 * override forwards its arguments unchanged to a private native method. The class's static
 * initializer binds those natives when the class initializes, so they are bound before any
 * constructor or override can run. Constructors activate the managed peer, and refList keeps
 * objects the runtime hands over reachable from Java while this activity holds them.
 */
package lanlera;

public class MainActivityLib
	extends crc643f46942d9dd1fff9.FormsAppCompatActivity
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Registers the native method bindings with the Mono runtime.
	static {
		// Each entry has the form name:JNI signature:handler getter and ends with a newline, and
		// the trailing empty string only closes the concatenation; the seven entries match the
		// seven native methods declared below, one each.
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_attachBaseContext:(Landroid/content/Context;)V:GetAttachBaseContext_Landroid_content_Context_Handler\n" +
			"n_onActivityResult:(IILandroid/content/Intent;)V:GetOnActivityResult_IILandroid_content_Intent_Handler\n" +
			"n_onRequestPermissionsResult:(I[Ljava/lang/String;[I)V:GetOnRequestPermissionsResult_IarrayLjava_lang_String_arrayIHandler\n" +
			"n_onStart:()V:GetOnStartHandler\n" +
			"n_onNewIntent:(Landroid/content/Intent;)V:GetOnNewIntent_Landroid_content_Intent_Handler\n" +
			"n_onBackPressed:()V:GetOnBackPressedHandler\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.MainActivityLib, UbiParkAppLib.Droid", MainActivityLib.class, __md_methods);
	}


	public MainActivityLib ()
	{
		super ();
		// Only an exact instance activates here; for a subclass, getClass differs and the call is
		// skipped. The empty second argument lists no constructor parameter types, which matches
		// the empty argument array.
		if (getClass () == MainActivityLib.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.MainActivityLib, UbiParkAppLib.Droid", "", this, new java.lang.Object[] {  });
	}

	public MainActivityLib (int p0)
	{
		super (p0);
		// Same exact-class check as the no-argument constructor; the parameter type list names one
		// managed integer type, which lines up with the single boxed p0 in the array.
		if (getClass () == MainActivityLib.class)
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.MainActivityLib, UbiParkAppLib.Droid", "System.Int32, mscorlib", this, new java.lang.Object[] { p0 });
	}


	/**
	 * This and the overrides below do no work in Java and never call super themselves, so whatever
	 * happens is decided entirely by the bound native method.
	 */
	@Override
	public void onCreate (android.os.Bundle p0)
	{
		n_onCreate (p0);
	}

	private native void n_onCreate (android.os.Bundle p0);


	@Override
	public void attachBaseContext (android.content.Context p0)
	{
		n_attachBaseContext (p0);
	}

	private native void n_attachBaseContext (android.content.Context p0);


	@Override
	public void onActivityResult (int p0, int p1, android.content.Intent p2)
	{
		n_onActivityResult (p0, p1, p2);
	}

	private native void n_onActivityResult (int p0, int p1, android.content.Intent p2);


	@Override
	public void onRequestPermissionsResult (int p0, java.lang.String[] p1, int[] p2)
	{
		n_onRequestPermissionsResult (p0, p1, p2);
	}

	private native void n_onRequestPermissionsResult (int p0, java.lang.String[] p1, int[] p2);


	@Override
	public void onStart ()
	{
		n_onStart ();
	}

	private native void n_onStart ();


	@Override
	public void onNewIntent (android.content.Intent p0)
	{
		n_onNewIntent (p0);
	}

	private native void n_onNewIntent (android.content.Intent p0);


	@Override
	public void onBackPressed ()
	{
		n_onBackPressed ();
	}

	private native void n_onBackPressed ();

	/**
	 * Created on the first add and never reset to null; being an ArrayList, it keeps duplicates
	 * exactly as they are given.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Empties the list but keeps it allocated; a call before any add finds null and does nothing.
	 */
	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}

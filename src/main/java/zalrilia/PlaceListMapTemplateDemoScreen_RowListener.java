/*
 * Sends car-app row clicks to managed code. The no-argument constructor activates the managed peer
 * with no arguments. The (screen, index) constructor passes both values, plus a matching
 * type-signature string, so the managed peer receives the screen and the row position. onClick
 * takes no arguments, so per-row data can only come from what the peer got at construction.
 */
package zalrilia;

public class PlaceListMapTemplateDemoScreen_RowListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		androidx.car.app.model.OnClickListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onClick:()V:GetOnClickHandler:AndroidX.Car.App.Model.IOnClickListenerInvoker, Xamarin.AndroidX.Car.App.App\n" +
			"";
		mono.android.Runtime.register ("UbiParkAppLib.Droid.Car.PlaceListMapTemplateDemoScreen+RowListener, UbiParkAppLib.Droid", PlaceListMapTemplateDemoScreen_RowListener.class, __md_methods);
	}


	public PlaceListMapTemplateDemoScreen_RowListener ()
	{
		super ();
		if (getClass () == PlaceListMapTemplateDemoScreen_RowListener.class) {
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.Car.PlaceListMapTemplateDemoScreen+RowListener, UbiParkAppLib.Droid", "", this, new java.lang.Object[] {  });
		}
	}

	public PlaceListMapTemplateDemoScreen_RowListener (androidx.car.app.Screen screen, int index)
	{
		super ();
		if (getClass () == PlaceListMapTemplateDemoScreen_RowListener.class) {
			// The signature string names one managed type per array element, in the same order:
			// the screen, then the index, which is boxed to an Integer in the Object array.
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.Car.PlaceListMapTemplateDemoScreen+RowListener, UbiParkAppLib.Droid", "AndroidX.Car.App.Screen, Xamarin.AndroidX.Car.App.App:System.Int32, mscorlib", this, new java.lang.Object[] { screen, index });
		}
	}


	@Override
	public void onClick ()
	{
		n_onClick ();
	}

	private native void n_onClick ();

	/**
	 * The list is created lazily on the first add and only cleared afterwards, so a peer that
	 * never receives a reference allocates no list.
	 */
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

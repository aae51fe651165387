/*
 * A place-row click listener whose behaviour lives in managed code. Its only constructor activates
 * the managed peer with no arguments, and onClick passes straight through to n_onClick, so the
 * Java object carries no click data of its own.
 */
package zalrilia;

public class SamplePlaces_PlaceClickListener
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
		mono.android.Runtime.register ("UbiParkAppLib.Droid.Car.SamplePlaces+PlaceClickListener, UbiParkAppLib.Droid", SamplePlaces_PlaceClickListener.class, __md_methods);
	}


	public SamplePlaces_PlaceClickListener ()
	{
		super ();
		if (getClass () == SamplePlaces_PlaceClickListener.class) {
			mono.android.TypeManager.Activate ("UbiParkAppLib.Droid.Car.SamplePlaces+PlaceClickListener, UbiParkAppLib.Droid", "", this, new java.lang.Object[] {  });
		}
	}


	@Override
	public void onClick ()
	{
		n_onClick ();
	}

	private native void n_onClick ();

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Duplicates are kept: adding the same object twice stores it twice until the next clear.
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

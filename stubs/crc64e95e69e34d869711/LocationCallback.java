// Stand-in for the generated Java peer of a managed LocationCallback (a library of the managed
// side, not part of this project): a plain Play services location callback.
package crc64e95e69e34d869711;

public class LocationCallback extends com.google.android.gms.location.LocationCallback {
}

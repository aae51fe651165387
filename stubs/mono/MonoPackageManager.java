// Stand-in for the Mono for Android runtime's package manager (the runtime is not part of this
// project). It keeps the application context it is given; it loads no managed assembly.
package mono;

import android.content.Context;

public final class MonoPackageManager {
	public static volatile Context context;

	private MonoPackageManager() {}

	public static void setContext(Context context) {
		MonoPackageManager.context = context;
	}
}

// Stand-in for the generated Java peer of the managed Forms AppCompat activity (a library of the
// managed side, not part of this project): a plain Activity. Its subclass's peer hands its onCreate
// to managed code, so the content layout it is given is not shown here.
package crc643f46942d9dd1fff9;

import android.app.Activity;

public class FormsAppCompatActivity extends Activity {
	public FormsAppCompatActivity() {
	}

	public FormsAppCompatActivity(int contentLayoutId) {
	}
}

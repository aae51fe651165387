// Stand-in for the generated Java peer of the managed Forms AppCompat activity (a library of the
// managed side, not part of this project): a plain Activity that shows the layout it is given.
package crc643f46942d9dd1fff9;

import android.app.Activity;
import android.os.Bundle;

public class FormsAppCompatActivity extends Activity {
	private final int contentLayoutId;

	public FormsAppCompatActivity() {
		this(0);
	}

	public FormsAppCompatActivity(int contentLayoutId) {
		this.contentLayoutId = contentLayoutId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (contentLayoutId != 0)
			setContentView(contentLayoutId);
	}
}

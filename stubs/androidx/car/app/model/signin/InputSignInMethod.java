// Stand-in for InputSignInMethod of an early car app library pre-release, the only one that had
// the nested OnInputCompletedListener (the served 1.7.0 lacks it). It holds only that listener and
// takes the place of 1.7.0's class of the same name.
package androidx.car.app.model.signin;

public final class InputSignInMethod {
	private InputSignInMethod() {}

	public interface OnInputCompletedListener {
		void onInputCompleted(String text);
	}
}

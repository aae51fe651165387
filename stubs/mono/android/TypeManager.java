// Stand-in for the Mono for Android runtime's TypeManager (the runtime is not part of this
// project). It creates no managed object: it records each activation so a caller can see it.
package mono.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TypeManager {
	/** One call of {@link #Activate}: managed type, constructor signature, Java peer and arguments. */
	public record Activation(String managedType, String signature, Object instance, Object[] args) {}

	public static final List<Activation> activations = new CopyOnWriteArrayList<>();

	private TypeManager() {}

	public static void Activate(String managedType, String signature, Object instance, Object[] args) {
		activations.add(new Activation(managedType, signature, instance, args));
	}
}

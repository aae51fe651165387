// Stand-in for the Mono for Android runtime's registration entry point (the runtime is not part of
// this project). It binds no native method: it records each registration so a caller can see it.
package mono.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Runtime {
	/** One call of {@link #register}: the managed type, its Java peer class and its method table. */
	public record Registration(String managedType, Class<?> javaClass, String methods) {}

	public static final List<Registration> registrations = new CopyOnWriteArrayList<>();

	private Runtime() {}

	public static void register(String managedType, Class<?> javaClass, String methods) {
		registrations.add(new Registration(managedType, javaClass, methods));
	}
}

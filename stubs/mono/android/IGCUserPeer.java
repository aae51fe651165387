// Stand-in for the Mono for Android runtime's IGCUserPeer (the runtime is not part of this project).
package mono.android;

/** What every Java peer of a managed object offers the runtime's garbage collector bridge. */
public interface IGCUserPeer {
	void monodroidAddReference(Object obj);

	void monodroidClearReferences();
}

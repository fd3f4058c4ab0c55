package JalraTor;

/**
 * Contract that maps a name to a ManagedSession.
 */
public interface StringResolver {
	ManagedSession resolve(String name);
}

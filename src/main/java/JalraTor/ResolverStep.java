package JalraTor;

/**
 * One step of a resolver's work over its statement, run in an execution context of type T; a
 * resolver drops the steps it has taken when it starts its index over (BaseResolver.resetIndex).
 */
public interface ResolverStep<T extends ExecutionContext> {
}

package JalraTor;

/**
 * The trace of the queries that ran while tracing was on.
 */
public interface TraceResult {
	String getTrace();
}

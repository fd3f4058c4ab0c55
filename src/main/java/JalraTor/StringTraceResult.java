package JalraTor;

/**
 * A trace kept as the text the tracer wrote.
 */
class StringTraceResult implements TraceResult {
	private final String trace;

	public StringTraceResult(String trace) {
		this.trace = trace;
	}

	@Override
	public String getTrace() {
		return trace;
	}
}

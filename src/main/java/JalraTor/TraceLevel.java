package JalraTor;

/**
 * The level of a trace message; the tracers choose the symbol that marks the message from it.
 */
public enum TraceLevel {
	INFO,
	COMMENTS,
	ACTION,
	WARNING,
	SLICE
}

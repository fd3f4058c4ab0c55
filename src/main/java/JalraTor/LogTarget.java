package JalraTor;

/**
 * A log handle together with the label its lines belong to.
 */
public class LogTarget {

	protected final LogHandle log;
	protected final String label;

	public LogTarget(LogHandle log, String label) {
		this.log = log;
		this.label = label;
	}
}

/*
 * Holds a cancel flag that throwIfCancelled turns into a SqlParseException until reset clears it.
 */
package JalraTor;

public class CancellationFlag {
    private boolean cancelled;

    public void cancel() {
        this.cancelled = true;
    }

    public void throwIfCancelled() throws Exception {
        if (this.cancelled) throw new SqlParseException();
    }

    public void reset() {
        this.cancelled = false;
    }
}

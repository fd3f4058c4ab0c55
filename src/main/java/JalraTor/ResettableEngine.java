package JalraTor;

/**
 * An engine that can reset itself after each final block, so one instance serves message after
 * message.
 */
public interface ResettableEngine {
	void setAutoReset(boolean autoReset);
}

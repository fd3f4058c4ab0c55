package JalraTor;

/**
 * The reply to one client command: advance writes it to the session, position tells how many
 * results it carried, or -1 when it keeps no count.
 */
interface CommandResult {

	void advance() throws RuntimeException;

	long position();
}

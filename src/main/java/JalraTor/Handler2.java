package JalraTor;

/**
 * Answers one client command with the result to write back.
 */
interface Handler2 {

	CommandResult handle(Request2 request) throws Exception;
}

package JalraTor;

/**
 * A shell channel that logs the progress of what it sends.
 */
interface SshShell {
	void logInfo(String message);
}

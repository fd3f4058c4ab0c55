package JalraTor;

/** 
 * The Logger interface.
 */
public interface Logger2
{
    /**
     * Logs an information message.
     * 
     * @param message The information message.
     */
    void info(String message);

    /**
     * Logs an error message.
     * 
     * @param message The error message.
     */
    void error(String message);
    
    /**
     * Logs a debug message.
     * 
     * @param s The debug information.
     */
    void debug(String s);
    
	/**
	 * Releases whatever the logger holds; nothing should be logged afterwards.
	 */
	void close();
}

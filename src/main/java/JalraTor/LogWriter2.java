/*
 * Forwards writeLog calls to the wrapped instance's writeLog(int, String) method, which is
 * registered and invoked under slot id 0.
 */
package JalraTor;

public class LogWriter2 extends MethodInvoker {

	private static final int WRITE_LOG_ID=0;

	public LogWriter2(Object instance) throws Exception {
		super(instance, 1);

		registerMethod(WRITE_LOG_ID, "writeLog", new Class[]{intType, stringType});
	}

	public void writeLog(int level, String message) throws Exception {
		invokeMethod(WRITE_LOG_ID, level, message);
	}

}

/*
 * Callback that receives notices, warnings and progress reports while a command runs, on top of
 * the error reporting it inherits.
 */
package JalraTor;

/**
 * 执行时返回执行信息的回调。
 */
public interface ProtocolCallback2 extends ErrorReporter2 {
	public void onNotice(int noticeType, String warning);

	public void onWarning(String warning);

	public void onProgress(long elapsedTime, int rowCount, int stage, boolean[] cancel);
}

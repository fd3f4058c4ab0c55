/*
 * Declares the callbacks a protocol layer calls to check readiness and status text, report errors,
 * and emit requests, responses, column names, rows, and messages at several levels, plus start,
 * stop, progress, status, and close events. Every method except isReady and getStatusText returns
 * nothing, so these events flow one way, from caller to implementation.
 */
package JalraTor;

interface ProtocolCallback {

    boolean isReady();

    String getStatusText();

    void reportError(int errorCode, String errorMessage);

    void sendRequest(String id, int len, String queryText, String paramText, String queryPlanText);

    /**
     * Because isDone is an array, an implementation can write a flag back into it for the caller
     * to read after the call.
     */
    void sendResponse(String responseId, int respCode, String responseText, String statusText, String identText, long rowCount, int subMessageIndex, byte [] result, boolean[] isDone);

    void sendNames(String xactId, int serial, String message, String queryText, String paramText, String[] name);

    void sendResult(String classname, int number, String queryText, String message, String xactId);

    /**
     * The only method that passes rows as a ResultRows object rather than as text or bytes.
     */
    void sendRows(String identity, ResultRows rs);

    void sendMessage(String queryId, int resultIndex, String operationName, String checkedName, String alternateName, String messageText);

    void sendWarning(String recordId, int recordIndex, String recordName, String recordText, String certName, String lastError);

    void sendInfo(String traceId, int traceLevel, String tag, String message, String certName, String stackTrace);

    void sendDebug(String transactionId, int transactionType, String debugCode, String debugMessage, String stackTrace);

    void sendNotice(String stepId, int result, String identRole, String identGroup, String identText);

    void sendStart(String taskId, int taskType, String behavioral, String certIssuer);

    void sendStop(String message, int statusCode, String targetName, String hostName, String errorText);

    void sendProgress(String procedureId, int procedureIndex, String procedureLabel, String messageText, String xactId);

    void sendStatus(String message, int state, String messageId, String statusText, String payload, String text);

    void sendClose(String msgId, int msgType, String source, String trigger, String reason);
}

/*
 * Holds at most one pending call to a ConnectionContext2 together with its arguments, so the call
 * can be recorded now and run later by invoke. Each queue method stores its arguments and a kind
 * code (1 start, 2 update, 3 transfer, 4 end), and a second queue before invoke overwrites the
 * first. invoke runs the recorded call, clears it and then signals the shared resource object.
 */
package JalraTor;

class DeferredCall {
    private ConnectionContext2 target = null;

    private Object resource = null;

    /**
     * 0 means nothing is pending, which is what isIdle reports.
     */
    private int pendingKind = 0;

    private int index = 0;

    private String name = "";

    private String value = "";

    private boolean flag = false;

    private long number = 0L;

    private long offset = 0L;

    private byte[] data = SettingsBase.EMPTY_BYTES;

    private String extra = "";

    DeferredCall(ConnectionContext2 target, Object resource) {
        this.target = target;
        this.resource = resource;
    }

    void invoke() {
        int kind = pendingKind;
        // Cleared before dispatch, so the object already reads as idle while the target call runs;
        // when idle, nothing is called but the resource is still signalled.
        pendingKind = 0;
        switch (kind) {
            case 1:
                target.onTransferStart(index);
                break;
            case 2:
                target.update(name, value, flag, number, extra);
                break;
            case 3:
                target.onTransfer(index, offset, data);
                break;
            case 4:
                target.onTransferEnd(index);
                break;
        }
        MapUtil.signal(resource);
    }

    boolean isIdle() {
        return this.pendingKind == 0;
    }

    void queueHandle(int handle) {
        this.index = handle;
        this.pendingKind = 1;
    }

    void queueUpdate(String tableName, String columnName, boolean lookupSchema, long rowNumber, String cid) {
        this.name = tableName;
        this.value = columnName;
        this.flag = lookupSchema;
        this.number = rowNumber;
        this.extra = cid;
        this.pendingKind = 2;
    }

    void queueWrite(int cid, long offset, byte[] buffer) {
        this.index = cid;
        this.offset = offset;
        this.data = buffer;
        this.pendingKind = 3;
    }

    void queueRelease(int cid) {
        this.index = cid;
        this.pendingKind = 4;
    }
}

/*
 * Callback, extending SessionBase, through which protocol events arrive, from handshake and
 * notices to rows, fields, data blocks, completion, closing and errors.
 */
package JalraTor;

public interface ProtocolListener2 extends SessionBase {

    void onHandshake(String output, int edition, String server);

    void onNotice(String noticeClass, String noticeMsg);

    void onRow(int LO, String rowData, int rowCount);

    void onField(int LO, String fieldData);

    void onEnd(int recCount);

    void onData(int LO, long offset, int dataLen, byte[] data, boolean fileMode);

    void onClose(int LO);

    void onError(int LO, String error);
}

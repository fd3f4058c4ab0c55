/*
 * Callbacks for received records, named values, messages, byte blocks with attached text and
 * flags, and errors given as a number and text.
 */
package JalraTor;

public interface RecordSink2 {
    void onBlock(String str, int i, byte[] bArr, String str2, String str3, String str4, boolean[] zArr);

    void onError(int i, String str);

    void onMessage(String str, int i, String str2);

    void onNamedValue(String str, int i, String str2);

    void onRecord(int i, String str, int i2, String str2, boolean z);
}

/*
 * Declares the callbacks an archive session reports through: errors, finished files, progress,
 * messages, warnings, status codes and raw data chunks. Every method returns void, so an
 * implementer can only observe these events and cannot pass a result back to the caller.
 */
package JalraTor;

public abstract interface ArchiveListener extends SessionBase {
    public abstract void onError(String paramString1, int paramInt, String paramString2);

    public abstract void onFileComplete(String paramString1, String paramString2, boolean paramBoolean,
            long paramLong, String paramString3);

    public abstract void onProgress(int paramInt);

    public abstract void onMessage(int paramInt, String paramString);

    public abstract void onWarning(int paramInt, String paramString);

    public abstract void onStatus(int paramInt);

    public abstract void onData(int paramInt1, long paramLong, int paramInt2, byte[] paramArrayOfByte);

    public abstract void onFileData(String paramString, byte[] paramArrayOfByte);
}

/*
 * Blob store extended with per-channel output streams, raw byte writes, control values and a
 * channel inclusion test.
 */
package JalraTor;

import java.io.OutputStream;

interface ChannelStreams extends BlobStore {
    public OutputStream openOutputStream(int channelId, boolean compressed);
    public void write(int channelId, byte[] buf, int offset, int length);
    public void sendControl(int channelId, int arg);
    public boolean isIncluded(int channelId);
}

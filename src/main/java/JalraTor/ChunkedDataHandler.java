/*
 * Forwards each progress chunk's whole byte buffer to an optional TextBuffer, ignoring charset,
 * position and length. A non-null callback turns streaming output on, and reset clears the
 * callback and turns streaming off.
 */
package JalraTor;

class ChunkedDataHandler extends ArchiveStreamComponent {

    TextBuffer callback = null;

    public ChunkedDataHandler(Object cx, Object service) {
        super(cx, service);
    }

    public void setCallback(TextBuffer callback) {
        this.callback = callback;
        setStreamingOutput(this.callback != null);
    }

    public void reset() {
        super.reset();
        setCallback(null);
    }

    @Override
    protected void notifyProgress(byte[] buf, String charset, long pos, int len) {
        if (this.callback != null) {
            this.callback.append(buf);
        }
    }
}

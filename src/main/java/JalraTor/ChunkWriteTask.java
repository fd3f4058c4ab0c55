/*
 * One-step task that reports a finished update to a client session: advance encodes the request's
 * affected rows, insert id, warnings and message as an OK packet and writes the whole packet to
 * the session writer.
 */
package JalraTor;

final class ChunkWriteTask extends BaseHandle
{
    private final UpdateResult request;

    private final boolean compressed;


    public ChunkWriteTask(ConnectionContext3 session, UpdateResult request, boolean compressed)
    {
        super(session);
        this.request = request;
        this.compressed = compressed;
    }

    @Override
    public void advance()
      throws RuntimeException
    {
        // The OK packet takes the session's next sequence id and is encoded in its character set.
        final byte[] output = MessageCodec2.encodeOk(source.nextSequenceId(),
                request.getAffectedRows(),
                request.getInsertId(),
                request.getWarnings(),
                request.getMessage(),
                compressed,
                source.getCharset());
        source.getWriter().writeBytes(output, 0, output.length);
    }

    @Override
    public long position()
    {
        // No stream position applies to this task, so -1 is returned.
        return -1;
    }

}

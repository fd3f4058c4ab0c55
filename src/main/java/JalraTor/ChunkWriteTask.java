package JalraTor;

/**
 * Encodes one update result and writes it straight to the session output.
 */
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
        // The session id and options come from the source session on every call to advance.
        final byte[] output = MessageCodec2.encode(source.getId(),
                request.getType(),
                request.getStatus(),
                request.getIndex(),
                request.getPayload(),
                compressed,
                source
                        .getOptions());
        source.getOutput().write(output, 0, output.length);
    }

    @Override
    public long position()
    {
        // Always returns -1.
        return -1;
    }

}

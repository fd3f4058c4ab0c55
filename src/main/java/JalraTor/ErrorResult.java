package JalraTor;

/**
 * Sends one error packet, in the session's character set, under the session's next sequence id.
 */
final class ErrorResult extends BaseHandle {
	private final SqlErrorCode error;

	public ErrorResult(ConnectionContext3 source, SqlErrorCode error) {
		super(source);
		this.error = error;
	}

	@Override
	public void advance() throws RuntimeException {
		byte[] packet = MessageCodec2.encodeError(source.nextSequenceId(), error, source.getCharset());
		source.getWriter().writeBytes(packet, 0, packet.length);
	}

	@Override
	public long position() {
		return -1L;
	}
}

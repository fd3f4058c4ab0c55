package JalraTor;

/**
 * An AMQP value that a message part is built from: parseJson loads it from JSON and keeps whether
 * that JSON was well formed instead of throwing.
 */
class MessageBase extends AmqpValue {

	private boolean wellFormed = true;

	public MessageBase() {
	}

	public void parseJson(String json) {
		try {
			loadJson(json);
			wellFormed = true;
		} catch (ProtocolException | IllegalArgumentException | IndexOutOfBoundsException e) {
			wellFormed = false;
		}
	}

	public boolean isWellFormed() {
		return wellFormed;
	}

	/**
	 * A null value with no descriptor and no items.
	 */
	public boolean isEmpty() {
		return isNull() && getDescriptor() == null && getCount() == 0;
	}
}

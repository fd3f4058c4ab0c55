/*
 * Handles QUIC short-header packets: writeTo emits the flags byte with the key-phase bit, the
 * destination connection ID, then the encrypted payload. readFrom reverses this, choosing the
 * current, old or newly updated read keys from the key-phase bit and the packet number.
 */
package JalraTor;

class ShortPacket extends QuicPacket {
	/**
	 * Starts empty, so a packet written without setDestinationConnectionId has no connection ID
	 * bytes.
	 */
	protected byte[] keyData = SettingsBase.EMPTY_BYTES;

	public ShortPacket() {
		flags = 0x40;
	}

	@Override
	public int getSize() {
		return 2;
	}

	public void setDestinationConnectionId(byte[] keyData) {
		this.keyData = keyData;
	}

	@Override
	public void writeTo(VarIntBuffer writer, PacketContext peer) {
		int start = writer.getPosition();
		// Key phase lands in bit 2, so phase 1 turns 0x40 into 0x44.
		flags |= (peer.getKeyPhase() << 2);
		writer.writeByte(flags);
		writer.writeBytes(keyData);
		try {
			peer.computeAppKeys();
		} catch (Exception e) {
		}
		encryptPayloadAlt(writer, start, peer.getWriteCipher());
		// offset records how many bytes this packet took in the writer.
		offset = writer.getPosition() - start;
	}

	@Override
	public void readFrom(VarIntBuffer buf, PacketContext peer) {
		int start = buf.getPosition();
		flags = buf.readByte() & 0xff;

		// The connection ID is read as exactly 8 bytes.
		keyData = buf.readBytes(8);

		try {
			peer.computeAppKeys();
		} catch (Exception e) {
			throw new ProtocolException("Failed to compute app keys: " + ProtocolException.messageOf(e));
		}

		TlsRecordCipher keys = peer.getReadCipher();
		// Captured before header decryption moves the position, so payload decryption gets the
		// length that remained after the connection ID.
		int remaining = buf.remaining();
		try {
			decryptHeader(buf, start, keys);

			// During a key update, old keys are dropped once their expiry time passes; before
			// that, packets numbered below the update point still use the old read cipher.
			if (peer.isKeyUpdateInProgress()) {
				if (System.currentTimeMillis() >= peer.getOldKeysExpiry()) {
					peer.discardOldKeys();
				} else if (numericValue < peer.getKeyUpdatePacketNumber()) {
					keys = peer.getOldReadCipher();
				}
			} else if (((flags & 4) >> 2) != peer.getKeyPhase()) {
				peer.updateKeys();
				peer.setKeyPhase(numericValue, (flags & 4) >> 2);
				keys = peer.getReadCipher();
			}

			decryptPayload(buf, start, remaining, keys);
		} catch (Exception e) {
			throw new ProtocolException(e);
		}
		offset = buf.getPosition() - start;
	}

	@Override
	public java.lang.String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[APP        ] ");
		builder.append("PkNum(" + numericValue + ") ");
		builder.append("KeyPhaseBit(" + ((flags & 4) >> 2) + ")");
		appendItems(builder);
		return builder.toString();
	}
}

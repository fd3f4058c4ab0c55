package JalraTor;

/**
 * DER SEQUENCE (tag 48) of nine fields in fixed order, followed by an optional extension
 * SEQUENCE (tag 48).
 */
class MessageCodec extends BerElement {
    DerVersion header;
    DerBigInteger sessionId;
    DerBigInteger sequence;
    DerBigInteger timestamp;
    DerBigInteger flags;
    DerBigInteger payloadLength;
    DerBigInteger checksum;
    DerBigInteger padding;
    DerBigInteger trailer;
    OtherPrimeInfos extension;
    private boolean initialized;

    public MessageCodec() {
        this.header = new DerVersion();
        this.sessionId = new DerBigInteger();
        this.sequence = new DerBigInteger();
        this.timestamp = new DerBigInteger();
        this.flags = new DerBigInteger();
        this.payloadLength = new DerBigInteger();
        this.checksum = new DerBigInteger();
        this.padding = new DerBigInteger();
        this.trailer = new DerBigInteger();
        this.extension = new OtherPrimeInfos();
        this.initialized = false;
        this.expectedTag = 48;
    }

    @Override
    public void encodeTo(DerWriter writer) throws ProtocolException {
        DerWriter content = new DerWriter();
        this.header.encodeTo(content);
        this.sessionId.encodeTo(content);
        this.sequence.encodeTo(content);
        this.timestamp.encodeTo(content);
        this.flags.encodeTo(content);
        this.payloadLength.encodeTo(content);
        this.checksum.encodeTo(content);
        this.padding.encodeTo(content);
        this.trailer.encodeTo(content);
        if (this.extension.isDefinite()) {
            this.extension.encodeTo(content);
        }

        // The encoded fields are wrapped in the outer tag and length before being written.
        content.wrap(this.expectedTag);
        writer.write(content.toByteArray());
    }

    @Override
    protected int decodeContent(byte[] data, int offset) {
        // Fields decode in order; the first one that fails stops decoding and its position is
        // returned.
        int position = this.header.decodeFrom(data, offset);
        if (!this.header.finished) {
            return position;
        } else {
            position = this.sessionId.decodeFrom(data, position);
            if (!this.sessionId.finished) {
                return position;
            } else {
                position = this.sequence.decodeFrom(data, position);
                if (!this.sequence.finished) {
                    return position;
                } else {
                    position = this.timestamp.decodeFrom(data, position);
                    if (!this.timestamp.finished) {
                        return position;
                    } else {
                        position = this.flags.decodeFrom(data, position);
                        if (!this.flags.finished) {
                            return position;
                        } else {
                            position = this.payloadLength.decodeFrom(data, position);
                            if (!this.payloadLength.finished) {
                                return position;
                            } else {
                                position = this.checksum.decodeFrom(data, position);
                                if (!this.checksum.finished) {
                                    return position;
                                } else {
                                    position = this.padding.decodeFrom(data, position);
                                    if (!this.padding.finished) {
                                        return position;
                                    } else {
                                        position = this.trailer.decodeFrom(data, position);
                                        if (!this.trailer.finished) {
                                            return position;
                                        } else {
                                            // The presence check runs on the first decode only; at
                                            // end of data there is no extension.
                                            if (!this.initialized) {
                                                if (position >= data.length) {
                                                    return this.skipEndOfContents(data, position);
                                                }

                                                this.checkFlag(data, position);
                                            }

                                            if (this.extension.isDefinite()) {
                                                position = this.extension.decodeFrom(data, position);
                                            }

                                            return this.skipEndOfContents(data, position);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // An optional trailing SEQUENCE marks the extension as present
    private void checkFlag(byte[] data, int offset) {
        if (this.readByte(data, offset) == 48) {
            this.extension.setDefinite(true);
        }

        this.initialized = true;
    }
}

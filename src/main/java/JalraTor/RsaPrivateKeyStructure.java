/*
 * Encodes and decodes an RSA private key as a DER sequence of a version and eight integers, with
 * an optional trailing structure for further primes. encodeTo writes every field into an inner
 * writer, adds the extension only when it is marked present, wraps the result with the sequence
 * tag and writes it out. decodeContent reads the fields in order, and checkFlag decides from the
 * next byte whether the extension is there.
 */
package JalraTor;

/**
 * DER SEQUENCE (tag 48) of nine fields in fixed order, followed by an optional extension
 * SEQUENCE (tag 48).
 */
class RsaPrivateKeyStructure extends BerElement {
    DerVersion version;
    DerBigInteger modulus;
    DerBigInteger publicExponent;
    DerBigInteger privateExponent;
    DerBigInteger prime1;
    DerBigInteger prime2;
    DerBigInteger exponent1;
    DerBigInteger exponent2;
    DerBigInteger coefficient;
    OtherPrimeInfos otherPrimeInfos;
    /**
     * Set once the byte after the coefficient has been examined, so that check runs at most once
     * per instance.
     */
    private boolean initialized;

    public RsaPrivateKeyStructure() {
        this.version = new DerVersion();
        this.modulus = new DerBigInteger();
        this.publicExponent = new DerBigInteger();
        this.privateExponent = new DerBigInteger();
        this.prime1 = new DerBigInteger();
        this.prime2 = new DerBigInteger();
        this.exponent1 = new DerBigInteger();
        this.exponent2 = new DerBigInteger();
        this.coefficient = new DerBigInteger();
        this.otherPrimeInfos = new OtherPrimeInfos();
        this.initialized = false;
        this.expectedTag = 48;
    }

    @Override
    public void encodeTo(DerWriter writer) throws ProtocolException {
        // Content goes to its own writer first so that wrap can enclose all of it before anything
        // reaches writer.
        DerWriter content = new DerWriter();
        this.version.encodeTo(content);
        this.modulus.encodeTo(content);
        this.publicExponent.encodeTo(content);
        this.privateExponent.encodeTo(content);
        this.prime1.encodeTo(content);
        this.prime2.encodeTo(content);
        this.exponent1.encodeTo(content);
        this.exponent2.encodeTo(content);
        this.coefficient.encodeTo(content);
        // Written only when marked present, which decoding does when it finds the trailing
        // sequence.
        if (this.otherPrimeInfos.isDefinite()) {
            this.otherPrimeInfos.encodeTo(content);
        }

        content.wrap(this.expectedTag);
        writer.write(content.toByteArray());
    }

    @Override
    protected int decodeContent(byte[] data, int offset) {
        // Each field starts where the previous one ended. The first field that reports unfinished
        // stops decoding, and its position is returned, leaving the later fields as they were.
        int position = this.version.decodeFrom(data, offset);
        if (!this.version.finished) {
            return position;
        } else {
            position = this.modulus.decodeFrom(data, position);
            if (!this.modulus.finished) {
                return position;
            } else {
                position = this.publicExponent.decodeFrom(data, position);
                if (!this.publicExponent.finished) {
                    return position;
                } else {
                    position = this.privateExponent.decodeFrom(data, position);
                    if (!this.privateExponent.finished) {
                        return position;
                    } else {
                        position = this.prime1.decodeFrom(data, position);
                        if (!this.prime1.finished) {
                            return position;
                        } else {
                            position = this.prime2.decodeFrom(data, position);
                            if (!this.prime2.finished) {
                                return position;
                            } else {
                                position = this.exponent1.decodeFrom(data, position);
                                if (!this.exponent1.finished) {
                                    return position;
                                } else {
                                    position = this.exponent2.decodeFrom(data, position);
                                    if (!this.exponent2.finished) {
                                        return position;
                                    } else {
                                        position = this.coefficient.decodeFrom(data, position);
                                        if (!this.coefficient.finished) {
                                            return position;
                                        } else {
                                            if (!this.initialized) {
                                                // When the coefficient ends exactly at the end of
                                                // data there is no byte to test, so the extension
                                                // counts as absent and initialized stays false.
                                                if (position >= data.length) {
                                                    return this.skipEndOfContents(data, position);
                                                }

                                                this.checkFlag(data, position);
                                            }

                                            if (this.otherPrimeInfos.isDefinite()) {
                                                position = this.otherPrimeInfos.decodeFrom(data, position);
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
        // For example, a next byte of 48 marks the extension present so it is decoded; any other
        // value leaves it absent.
        if (this.readByte(data, offset) == 48) {
            this.otherPrimeInfos.setDefinite(true);
        }

        this.initialized = true;
    }
}

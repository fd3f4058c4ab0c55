/*
 * Represents a public key packet for versions 2 to 4 and converts it between its wire body, its
 * fields and key objects. readBody and writeBody move the version, creation time, expiry,
 * algorithm code and that algorithm's numbers between the body and the fields. createKey and
 * loadKey move the same fields to and from CryptoKey, DsaKey, ElGamalPublicKeyData and
 * AsymmetricKey objects. Getters call ensureParsed before reading, and setters call markModified
 * so that encodeBody recomputes the cached fingerprint digest, which writeKeyId and toString both
 * build on. Packets tagged 5 or 7 are handled as SecretKeyPacket when encoded.
 */
package JalraTor;

/**
 * Key material is grouped by algorithm code: modulus and exponent for 1 to 3; prime, generator and
 * publicValue for 16; those plus subgroupOrder for 17; and curveOid with ecPoint, plus kdfParams
 * for 18, for codes 18, 19 and 22. Only the group for the current code is read, written or shown.
 */
class PublicKeyPacket extends AbstractPacket {

    /**
     * checkVersion accepts only 2, 3 and 4.
     */
    private int version;
    private long creationTime;
    /**
     * Read from version 2 and 3 bodies but written only for version 3; 0 by default.
     */
    private int expireDays;
    /**
     * This code selects which key-material fields readBody, writeBody, createKey and toString use.
     */
    protected byte algorithm;
    // cached fingerprint digest
    private BinaryBuffer encodedBody = new BinaryBuffer();

    /**
     * Numbers are kept as raw bytes; getKeyBits skips their leading zero bytes when it counts
     * bits.
     */
    protected TextBuffer modulus = new TextBuffer();
    protected TextBuffer exponent = new TextBuffer();

    protected TextBuffer prime = new TextBuffer();
    protected TextBuffer subgroupOrder = new TextBuffer();
    protected TextBuffer generator = new TextBuffer();
    protected TextBuffer publicValue = new TextBuffer();

    /**
     * -1 means no curve, and getKeyBits then falls back to the modulus or prime length.
     */
    protected int curveOid;
    protected TextBuffer ecPoint = new TextBuffer();
    /**
     * Holds a length byte followed by the parameter bytes; readBody requires exactly 4 bytes in
     * total.
     */
    protected TextBuffer kdfParams = new TextBuffer();

    /**
     * A new packet gets tag 6, version 4, algorithm 1, no expiry, no curve and the current time.
     */
    public PublicKeyPacket() {
        setTag(6);
        this.version = 4;
        this.creationTime = PgpUtil.currentTime();
        this.algorithm = 1;
        this.expireDays = 0;
        this.curveOid = -1;
    }

    /**
     * Like every getter here, this one calls ensureParsed before reading its field. The setters
     * skip that call and use markModified instead, which makes encodeBody recompute the cached
     * digest.
     */
    public int getVersion() {
        ensureParsed();
        return this.version;
    }

    /**
     * The value is validated before it is stored, so an unsupported one throws ProtocolException
     * 108 and leaves the version unchanged. Setting 2 or 3 also switches the packet to the old
     * header format. Setting the current value again does nothing, not even markModified.
     */
    public void setVersion(int value) {
        if (this.version != value) {
            checkVersion(value);
            this.version = value;
            if (this.version <= 3) {
                setNewFormat(false);
            }

            this.markModified();
        }
    }

    public long getCreationTime() {
        this.ensureParsed();
        return this.creationTime;
    }

    public int getExpireDays() {
        this.ensureParsed();
        return this.expireDays;
    }

    public void setExpireDays(int value) {
        if (this.expireDays != value) {
            this.expireDays = value;
            this.markModified();
        }
    }

    public byte getAlgorithm() {
        this.ensureParsed();
        return this.algorithm;
    }

    public void setAlgorithm(byte value) {
        if (this.algorithm != value) {
            this.algorithm = value;
            this.markModified();
        }
    }

    /**
     * For a curve key the size is the curve's byte size times 8. Otherwise the modulus is
     * measured, or the prime when there is no modulus, after its leading zero bytes. For example,
     * a 257-byte modulus that starts with one zero byte gives (257 - 1) * 8 = 2048. A key with
     * neither a curve nor these numbers reports 0.
     */
    public int getKeyBits() {
        this.ensureParsed();
        if (this.curveOid != -1) {
            return AsymmetricKey.curveSizeBytes(this.curveOid) * 8;
        } else if (this.modulus.size() > 0 || this.prime.size() > 0) {
            TextBuffer buf = this.modulus.size() > 0 ? this.modulus : this.prime;
            int start = 0;

            // skip leading zero bytes
            for (byte[] m = buf.getBuffer(); m[start] == 0; ++start) {
            }

            return (buf.size() - start) * 8;
        } else {
            return 0;
        }
    }

    /**
     * Callers pair this array with getModulusLength, as toString and encodeBody do, rather than
     * relying on the array length.
     */
    public byte[] getModulus() {
        this.ensureParsed();
        return this.modulus.getBuffer();
    }

    public int getModulusLength() {
        this.ensureParsed();
        return this.modulus.size();
    }

    /**
     * Stores count bytes through setBytes and always marks the packet modified, even when the
     * bytes are unchanged.
     */
    public void setModulus(byte[] values, int count) {
        this.modulus.setBytes(values, count);
        this.markModified();
    }

    public byte[] getExponent() {
        this.ensureParsed();
        return this.exponent.getBuffer();
    }

    public int getExponentLength() {
        this.ensureParsed();
        return this.exponent.size();
    }

    public void setExponent(byte[] values, int count) {
        this.exponent.setBytes(values, count);
        this.markModified();
    }

    public byte[] getPrime() {
        this.ensureParsed();
        return this.prime.getBuffer();
    }

    public int getPrimeLength() {
        this.ensureParsed();
        return this.prime.size();
    }

    public void setPrime(byte[] values, int count) {
        this.prime.setBytes(values, count);
        this.markModified();
    }

    public byte[] getSubgroupOrder() {
        this.ensureParsed();
        return this.subgroupOrder.getBuffer();
    }

    public int getSubgroupOrderLength() {
        this.ensureParsed();
        return this.subgroupOrder.size();
    }

    public void setSubgroupOrder(byte[] values, int count) {
        this.subgroupOrder.setBytes(values, count);
        this.markModified();
    }

    public byte[] getGenerator() {
        this.ensureParsed();
        return this.generator.getBuffer();
    }

    public int getGeneratorLength() {
        this.ensureParsed();
        return this.generator.size();
    }

    public void setGenerator(byte[] values, int count) {
        this.generator.setBytes(values, count);
        this.markModified();
    }

    public byte[] getPublicValue() {
        this.ensureParsed();
        return this.publicValue.getBuffer();
    }

    public int getPublicValueLength() {
        this.ensureParsed();
        return this.publicValue.size();
    }

    public void setPublicValue(byte[] values, int count) {
        this.publicValue.setBytes(values, count);
        this.markModified();
    }

    public int getCurveOid() {
        this.ensureParsed();
        return this.curveOid;
    }

    /**
     * Unlike the scalar setters, this one marks the packet modified even when the value is the
     * same.
     */
    public void setCurveOid(int v) {
        this.curveOid = v;
        this.markModified();
    }

    public byte[] getEcPoint() {
        this.ensureParsed();
        return this.ecPoint.getBuffer();
    }

    public int getEcPointLength() {
        this.ensureParsed();
        return this.ecPoint.size();
    }

    public void setEcPoint(byte[] values, int count) {
        this.ecPoint.setBytes(values, count);
        this.markModified();
    }

    public byte[] getKdfParams() {
        this.ensureParsed();
        return this.kdfParams.getBuffer();
    }

    public int getKdfParamsLength() {
        this.ensureParsed();
        return this.kdfParams.size();
    }

    /**
     * Computed by computeBodyLength on each call; encodeBody uses it both for the two-byte length
     * prefix and for how many body bytes it hashes.
     */
    public int getBodyLength() {
        return this.computeBodyLength();
    }

    /**
     * Builds a key object from the current algorithm's fields. An unsupported version throws 108
     * first, and an unlisted algorithm code throws 109 with the algorithm's name.
     */
    public Object createKey() {
        this.checkVersion(this.getVersion());
        switch(this.getAlgorithm()) {
            case 1:
            case 2:
            case 3:
                CryptoKey rsa = new CryptoKey();
                rsa.modulus = this.getModulus();
                rsa.publicExponent = this.getExponent();
                return rsa;
            case 16:
                // ElGamal is refused whenever the FIPS-compliant API setting is on; loadKey
                // applies the same rule.
                if(SettingsBase.useFipsCompliantApi) {
                    throw new ProtocolException(109, "ElGamal is not a FIPS compliant algorithm.");
                }

                ElGamalPublicKeyData elgamal = new ElGamalPublicKeyData();
                elgamal.prime = this.getPrime();
                elgamal.generator = this.getGenerator();
                elgamal.publicY = this.getPublicValue();
                return elgamal;
            case 17:
                DsaKey dsa = new DsaKey();
                dsa.publicY = this.getPublicValue();
                dsa.prime = this.getPrime();
                dsa.generator = this.getGenerator();
                dsa.subprime = this.getSubgroupOrder();
                return dsa;
            case 18:
            case 19:
            case 22:
                AsymmetricKey ecdsa = new AsymmetricKey();
                ecdsa.curveId = this.getCurveOid();
                // Edwards and Montgomery curves keep a raw key converted from the stored point,
                // while other curves parse the point with setPoint.
                if(ecdsa.isEdwards() || ecdsa.isMontgomery()) {
                    ecdsa.encodedPublic = PgpUtil.toRawKey(this.getEcPoint());
                } else {
                    ecdsa.setPoint(this.getEcPoint());
                }

                return ecdsa;
            default:
                TextBuffer sb = new TextBuffer();
                sb.setText("Unsupport public-key algorithms: ");
                sb.append(PgpUtil.publicKeyAlgorithmName(this.getAlgorithm()));
                throw new ProtocolException(109, sb.asString());
        }
    }

    /**
     * Fills the packet from a key object and sets the matching code: 1 for CryptoKey, 17 for
     * DsaKey and 16 for ElGamalPublicKeyData. An AsymmetricKey gets 18 on Montgomery curves, 22 on
     * Edwards curves and 19 otherwise. Any other object throws 109, and the message names the
     * packet's current algorithm. Each setter used marks the packet modified.
     */
    public void loadKey(Object key) {
        if(key instanceof CryptoKey) {
            CryptoKey rsa = (CryptoKey)key;
            // Strip leading zero bytes from the modulus.
            while(rsa.modulus[0] == 0) {
                byte[] arr = new byte[rsa.modulus.length - 1];
                MapUtil.arrayCopy(rsa.modulus, 1, arr, 0, arr.length);
                // The shortened array replaces rsa.modulus in the caller's key object, so the loop
                // test sees the next byte and the caller's key changes too.
                rsa.modulus = arr;
            }

            this.setModulus(rsa.modulus, rsa.modulus.length);
            this.setExponent(rsa.publicExponent, rsa.publicExponent.length);
            this.setAlgorithm((byte)1);
        } else if(key instanceof DsaKey) {
            DsaKey dsa = (DsaKey)key;
            this.setPublicValue(dsa.publicY, dsa.publicY.length);
            this.setPrime(dsa.prime, dsa.prime.length);
            this.setGenerator(dsa.generator, dsa.generator.length);
            this.setSubgroupOrder(dsa.subprime, dsa.subprime.length);
            this.setAlgorithm((byte)17);
        } else if(key instanceof ElGamalPublicKeyData) {
            if(SettingsBase.useFipsCompliantApi) {
                throw new ProtocolException(109, "ElGamal is not a FIPS compliant algorithm.");
            }

            ElGamalPublicKeyData elgamal = (ElGamalPublicKeyData)key;
            this.setPrime(elgamal.prime, elgamal.prime.length);
            this.setGenerator(elgamal.generator, elgamal.generator.length);
            this.setPublicValue(elgamal.publicY, elgamal.publicY.length);
            this.setAlgorithm((byte)16);
        } else {
            if(!(key instanceof AsymmetricKey)) {
                TextBuffer sb = new TextBuffer();
                sb.setText("Unsupport public-key algorithms: ");
                sb.append(PgpUtil.publicKeyAlgorithmName(this.getAlgorithm()));
                throw new ProtocolException(109, sb.asString());
            }

            AsymmetricKey ecKey = (AsymmetricKey)key;
            // Plain ECDSA keys store the curve and an uncompressed point. EdDSA and ECDH keys
            // store the curve and the raw key.
            if(!ecKey.isEdwards() && !ecKey.isMontgomery()) {
                this.setCurveOid(ecKey.curveId);
                byte[] point = ecKey.encodePoint(false);
                this.setEcPoint(point, point.length);
                this.setAlgorithm((byte)19);
            } else {
                this.setCurveOid(ecKey.curveId);
                byte[] point = PgpUtil.fromRawKey(ecKey.encodedPublic);
                this.setEcPoint(point, point.length);
                this.setAlgorithm(ecKey.isMontgomery()?(byte)18:22);
            }
        }

    }

    /**
     * Writes the whole packet; a secret key packet first protects its secret fields with password.
     */
    public void encode(String password, TextBuffer buf) throws ProtocolException {
        // The cast depends on packets with tags 5 and 7 being SecretKeyPacket instances;
        // encryptKey must run before writeTo so the written body already holds the protected
        // fields.
        if (this.getTag() == 5 || this.getTag() == 7) {
            ((SecretKeyPacket) this).encryptKey(password);
        }
        this.writeTo(buf);
    }

    /**
     * Appends the 8-byte key ID. For version 4 it takes the last 8 bytes of the encodeBody
     * fingerprint: removeHead drops size - 8 leading bytes, so a 20-byte digest loses 12. Versions
     * 2 and 3 use the last 8 bytes of the modulus instead.
     */
    public void writeKeyId(TextBuffer buf) {
        this.checkVersion(this.getVersion());
        TextBuffer packetBody = new TextBuffer();
        if (this.getVersion() == 4) {
            this.encodeBody(packetBody);
            packetBody.removeHead(packetBody.size() - 8);
            buf.append(packetBody.getBuffer(), 8);
        } else {
            this.ensureParsed();
            buf.append(this.modulus.bytesFrom(this.modulus.size() - 8), 8);
        }
    }

    /**
     * The file name is the key grip text plus ".key", joined to filePath by PgpUtil.combinePath
     * into buf.
     */
    public void writeKeyFile(String filePath, TextBuffer buf) {
        TextBuffer sb = new TextBuffer();
        this.writePublicKey(sb);
        sb.append(".key");
        PgpUtil.combinePath(filePath, sb.asString(), buf);
    }

    /**
     * Writes the key grip of the object createKey builds, so it throws the same ProtocolExceptions
     * as createKey.
     */
    public void writePublicKey(TextBuffer buf) throws ProtocolException {
        Object publicKey = this.createKey();
        KeyGripCalculator.computeKeyGrip(publicKey, buf);
    }

    /**
     * Appends the fingerprint digest, reusing encodedBody unless it is empty or the packet is
     * marked modified.
     */
    public void encodeBody(TextBuffer buf) throws ProtocolException {
        this.checkVersion(this.getVersion());
        if (this.encodedBody.length() <= 0 || this.isModified()) {
            TextBuffer body = new TextBuffer();
            // For version 4 the hashed input starts with the byte -103 and the two-byte body
            // length, then the body bytes. Versions 2 and 3 hash only the modulus and exponent
            // bytes.
            if (this.getVersion() == 4) {
                body.append((byte)-103);
                writeInt(body, this.getBodyLength(), 2);
            }

            try {
                CryptoFacade hasher = PgpUtil.createHasher(this.getVersion() == 4 ? 2 : 1);
                if (this.getVersion() == 4) {
                    body.append(this.getBodyBytes(), this.getBodyLength());
                } else if (this.getVersion() == 2 || this.getVersion() == 3) {
                    body.append(this.getModulus(), this.getModulusLength());
                    body.append(this.getExponent(), this.getExponentLength());
                }

                PgpUtil.updateHash(hasher, body.getBuffer(), body.size());
                PgpUtil.finishHash(hasher, this.encodedBody);
            } catch (CryptoException e) {
                throw new ProtocolException(e);
            }
        }

        // The cached digest is appended whether or not it was just recomputed.
        buf.append(this.encodedBody.getBytes(), this.encodedBody.length());
    }

    /**
     * Called before any encode or parse step whose layout depends on the version.
     */
    private void checkVersion(int version) {
        if (version != 2 && version != 3 && version != 4) {
            TextBuffer sb = new TextBuffer();
            sb.setText("Do not support version ");
            sb.append(version);
            sb.append(" public key or public-subkey packet");
            throw new ProtocolException(108, sb.asString());
        }
    }

    /**
     * Serialises the version byte, the creation time, a two-byte expiry for version 3 only, the
     * algorithm byte, and then the algorithm's numbers as MPIs. It reads the raw fields rather
     * than the getters, so it does not call ensureParsed.
     */
    @Override
    protected void writeBody(TextBuffer buf) throws ProtocolException {
        this.checkVersion(this.version);
        this.writeInt(buf, this.version, 1);
        this.writeLong(buf, this.creationTime);
        if (this.version == 3) {
            this.writeInt(buf, this.expireDays, 2);
        }

        this.writeInt(buf, this.algorithm, 1);
        switch(this.algorithm) {
            case 1:
            case 2:
            case 3:
                writeMpi(buf, this.modulus.getBuffer(), this.modulus.size());
                writeMpi(buf, this.exponent.getBuffer(), this.exponent.size());
                break;
            case 16:
                writeMpi(buf, this.prime.getBuffer(), this.prime.size());
                writeMpi(buf, this.generator.getBuffer(), this.generator.size());
                writeMpi(buf, this.publicValue.getBuffer(), this.publicValue.size());
                break;
            case 17:
                // The DSA order is prime, subgroup order, generator, then public value. readBody
                // reads them back in the same order, so the two must change together.
                writeMpi(buf, this.prime.getBuffer(), this.prime.size());
                writeMpi(buf, this.subgroupOrder.getBuffer(), this.subgroupOrder.size());
                writeMpi(buf, this.generator.getBuffer(), this.generator.size());
                writeMpi(buf, this.publicValue.getBuffer(), this.publicValue.size());
                break;
            case 18:
            case 19:
            case 22:
                // Curve keys write the encoded curve OID and then the point; code 18 also writes
                // its KDF parameters.
                writeOid(buf, PgpUtil.encodeCurveOid(this.getCurveOid()));
                writeMpi(buf, this.ecPoint.getBuffer(), this.ecPoint.size());
                if (this.algorithm == 18) {
                    // Stored parameters are written as they are only when they total exactly 4
                    // bytes, length byte included; otherwise a fixed four-byte default is written.
                    if (this.kdfParams.size() == 4) {
                        buf.append(this.kdfParams.getBuffer(), 4);
                    } else {
                        // default KDF parameters
                        byte[] kdfParams = new byte[]{3, 1, 8, 9};
                        buf.append(kdfParams, kdfParams.length);
                    }
                }
                break;
            default:
                TextBuffer sb = new TextBuffer();
                sb.append("Unsupport public-key algorithms: ");
                sb.append(PgpUtil.publicKeyAlgorithmName(this.algorithm));
                throw new ProtocolException(109, sb.asString());
        }

    }

    /**
     * Parses the layout writeBody produces and checks the version before reading further. Each
     * field is cleared before readMpi fills it, so no old bytes remain. Other algorithm codes read
     * no key material and raise no error.
     */
    @Override
    protected void readBody() throws ProtocolException {
        this.version = this.readInt(1);
        this.checkVersion(this.version);
        this.creationTime = this.readTime();
        if (this.version == 2 || this.version == 3) {
            // Versions 2 and 3 both carry a two-byte expiry at this point.
            this.expireDays = this.readInt(2);
        }

        this.algorithm = (byte)this.readInt(1);
        switch(this.algorithm) {
            case 1:
            case 2:
            case 3:
                this.modulus.clear();
                this.exponent.clear();
                this.readMpi(this.modulus);
                this.readMpi(this.exponent);
                break;
            case 16:
                this.prime.clear();
                this.generator.clear();
                this.publicValue.clear();
                this.readMpi(this.prime);
                this.readMpi(this.generator);
                this.readMpi(this.publicValue);
                break;
            case 17:
                this.prime.clear();
                this.subgroupOrder.clear();
                this.generator.clear();
                this.publicValue.clear();
                this.readMpi(this.prime);
                this.readMpi(this.subgroupOrder);
                this.readMpi(this.generator);
                this.readMpi(this.publicValue);
                break;
            case 18:
            case 19:
            case 22:
                TextBuffer oid = new TextBuffer();
                this.ecPoint.clear();
                this.readOid(oid);
                this.readMpi(this.ecPoint);
                this.curveOid = PgpUtil.decodeCurveOid(oid.getBuffer());
                if (this.algorithm == 18) {
                    // kdfParams keeps the length byte as its first byte, followed by kdfLength
                    // more bytes. A length byte of 3 gives 1 + 3 = 4 bytes and passes; a length
                    // byte of 5 gives 6 bytes and throws 145.
                    int kdfLength = this.readInt(1);
                    this.kdfParams.clear();
                    this.kdfParams.append((char)kdfLength);
                    this.readBytes(this.kdfParams, kdfLength);
                    if (this.kdfParams.size() != 4) {
                        throw new ProtocolException(145, "Invalid KDF parameters.");
                    }
                }
        }

    }

    /**
     * After super.toString(), appends the key ID, fingerprint, version, creation time, expiry for
     * versions 2 and 3, algorithm name and that algorithm's numbers in hex to the text field, then
     * returns the whole text. Because it calls writeKeyId and encodeBody, an unsupported version
     * throws and the digest cache may be refreshed.
     */
    @Override
    public String toString() {
        super.toString();
        this.text.append("\r\n\tKeyId: ");
        TextBuffer tempBuf = new TextBuffer();
        this.writeKeyId(tempBuf);
        PgpUtil.appendHex(tempBuf.getBuffer(), tempBuf.size(), this.text);
        this.text.append("\r\n\tFingerPrint: ");
        // tempBuf is reused for the fingerprint, so it is emptied after the key ID has been
        // printed.
        tempBuf.clear();
        this.encodeBody(tempBuf);
        PgpUtil.appendHex(tempBuf.getBuffer(), tempBuf.size(), this.text);
        this.text.append("\r\n\tVersion: ");
        this.text.append(this.getVersion());
        this.text.append("\r\n\tCreated Time: ");
        PgpUtil.appendDate(this.getCreationTime(), "dd-MMM-yyyy HH:mm:ss", this.text);
        if (this.getVersion() == 2 || this.getVersion() == 3) {
            this.text.append("\r\n\tExpire Days: ");
            this.text.append(this.getExpireDays());
        }

        this.text.append("\r\n\tAlgorithm: ");
        this.text.append(PgpUtil.publicKeyAlgorithmName(this.getAlgorithm()));
        switch(this.getAlgorithm()) {
            case 1:
            case 2:
            case 3:
                this.text.append("\r\n\tn: ");
                PgpUtil.appendHex(this.getModulus(), this.getModulusLength(), this.text);
                this.text.append("\r\n\te: ");
                PgpUtil.appendHex(this.getExponent(), this.getExponentLength(), this.text);
                break;
            case 16:
                this.text.append("\r\n\tp: ");
                PgpUtil.appendHex(this.getPrime(), this.getPrimeLength(), this.text);
                this.text.append("\r\n\tg: ");
                PgpUtil.appendHex(this.getGenerator(), this.getGeneratorLength(), this.text);
                this.text.append("\r\n\ty: ");
                PgpUtil.appendHex(this.getPublicValue(), this.getPublicValueLength(), this.text);
                break;
            case 17:
                this.text.append("\r\n\tp: ");
                PgpUtil.appendHex(this.getPrime(), this.getPrimeLength(), this.text);
                this.text.append("\r\n\tq: ");
                PgpUtil.appendHex(this.getSubgroupOrder(), this.getSubgroupOrderLength(), this.text);
                this.text.append("\r\n\tg: ");
                PgpUtil.appendHex(this.getGenerator(), this.getGeneratorLength(), this.text);
                this.text.append("\r\n\ty: ");
                PgpUtil.appendHex(this.getPublicValue(), this.getPublicValueLength(), this.text);
                break;
            case 18:
            case 19:
            case 22:
                this.text.append("\r\n\tCurve name: ");
                this.text.append(PgpUtil.curveName(this.getCurveOid()));
                this.text.append("\r\n\tEC point: ");
                PgpUtil.appendHex(this.getEcPoint(), this.getEcPointLength(), this.text);
                break;
            default:
                this.text.append("\r\n\tUnsupported public-key algorithm");
        }

        return this.text.asString();
    }

    /**
     * Copies every field and key buffer from src, reading src's fields directly without
     * ensureParsed. The header is copied with src's body length when src has tag 5 or 7, and with
     * -1 otherwise; copyFrom uses copyBaseFrom instead.
     */
    public void assignFrom(PublicKeyPacket src) {
        if (src.getTag() != 7 && src.getTag() != 5) {
            super.copyHeaderFrom(src, -1);
        } else {
            super.copyHeaderFrom(src, src.getBodyLength());
        }

        this.version = src.version;
        this.creationTime = src.creationTime;
        this.expireDays = src.expireDays;
        this.algorithm = src.algorithm;
        this.encodedBody.appendBuffer(src.encodedBody);
        this.modulus.copyFrom(src.modulus);
        this.exponent.copyFrom(src.exponent);
        this.prime.copyFrom(src.prime);
        this.subgroupOrder.copyFrom(src.subgroupOrder);
        this.generator.copyFrom(src.generator);
        this.publicValue.copyFrom(src.publicValue);
        this.curveOid = src.curveOid;
        this.ecPoint.copyFrom(src.ecPoint);
        this.kdfParams.copyFrom(src.kdfParams);
    }

    public void copyFrom(PublicKeyPacket src) {
        super.copyBaseFrom(src);
        this.version = src.version;
        this.creationTime = src.creationTime;
        this.expireDays = src.expireDays;
        this.algorithm = src.algorithm;
        this.encodedBody.appendBuffer(src.encodedBody);
        this.modulus.copyFrom(src.modulus);
        this.exponent.copyFrom(src.exponent);
        this.prime.copyFrom(src.prime);
        this.subgroupOrder.copyFrom(src.subgroupOrder);
        this.generator.copyFrom(src.generator);
        this.publicValue.copyFrom(src.publicValue);
        this.curveOid = src.curveOid;
        this.ecPoint.copyFrom(src.ecPoint);
        this.kdfParams.copyFrom(src.kdfParams);
    }
}

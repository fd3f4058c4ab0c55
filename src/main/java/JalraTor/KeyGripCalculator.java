/*
 * Computes a key grip by hashing a public key's parameters, in a fixed order, through a
 * CryptoFacade from PgpUtil.createFacade(2), and writes the result to a TextBuffer. RSA-style keys
 * hash only their modulus bytes. DSA, ElGamal and elliptic-curve keys hash each parameter as a
 * labelled, length-prefixed item that writeMpi builds in a shared BinaryBuffer. CryptoExceptions
 * from the hashing layer surface as ProtocolException.
 */
package JalraTor;

class KeyGripCalculator
{
    // Curve25519 and Ed25519 as a key grip names them: a and b without their sign, and the
    // uncompressed base point.
    private static final byte[] X25519_A = new byte[] { 0x01, (byte)0xDB, 0x41 };
    private static final byte[] X25519_B = new byte[] { 1 };
    private static final byte[] X25519_G = ByteUtil.decodeHex(("04" + "0000000000000000000000000000000000000000000000000000000000000009"
        + "20AE19A1B8A086B4E01EDD2C7748D14C923D4D7E6D7C61B229E9C5A27ECED3D9").getBytes());
    private static final byte[] ED25519_A = new byte[] { 1 };
    private static final byte[] ED25519_B = ByteUtil.decodeHex("2DFC9311D490018C7338BF8688861767FF8FF5B2BEBE27548A14B235ECA6874A".getBytes());
    private static final byte[] ED25519_G = ByteUtil.decodeHex(("04" + "216936D3CD6E53FEC0A4E231FDD6DC5C692CC7609525A7B2C9562D608F25D51A"
        + "6666666666666666666666666666666666666666666666666666666666666658").getBytes());

    public static void computeKeyGrip(Object key, TextBuffer destination)
    {
        BinaryBuffer stringBuffer = new BinaryBuffer();

        try
        {
            CryptoFacade sha1 = PgpUtil.createFacade(2);
            // The first matching type decides the encoding; any other key type ends in a
            // ProtocolException with code 109.
            if (key instanceof CryptoKey)
            {
                CryptoKey rsa = (CryptoKey)key;
                writeUnsigned(sha1, rsa.modulus, rsa.modulus.length);
            }
            else if (key instanceof DsaKey)
            {
                DsaKey dsa = (DsaKey)key;

                // DSA and ElGamal values are written as unsigned, so a value whose top bit is set
                // gets a leading zero byte.
                writeMpi(sha1, dsa.prime, 'p', true, stringBuffer);
                writeMpi(sha1, dsa.subprime, 'q', true, stringBuffer);
                writeMpi(sha1, dsa.generator, 'g', true, stringBuffer);
                writeMpi(sha1, dsa.publicY, 'y', true, stringBuffer);
            }
            else if (key instanceof ElGamalPublicKeyData)
            {
                // With the FIPS setting on, ElGamal keys are refused before any of their values
                // are hashed.
                if (SettingsBase.useFipsCompliantApi)
                {
                    throw new ProtocolException(109, "ElGamal is not a FIPS compliant algorithm.");
                }

                ElGamalPublicKeyData elGamal = (ElGamalPublicKeyData)key;

                writeMpi(sha1, elGamal.prime, 'p', true, stringBuffer);
                writeMpi(sha1, elGamal.generator, 'g', true, stringBuffer);
                writeMpi(sha1, elGamal.publicY, 'y', true, stringBuffer);
            }
            else if (key instanceof AsymmetricKey)
            {
                writePublicKeyParts(sha1, (AsymmetricKey)key, stringBuffer);
            }
            else
            {
                throw new ProtocolException(109, "Cannot get KeyGrip: unknown public-key algorithm.");
            }

            // The shared buffer is cleared. The facade then gets an empty update, followed by
            // updateFromBuffer with that buffer. The buffer's bytes and length are then passed to
            // writeResult, which produces the text in destination.
            stringBuffer.clear();
            PgpUtil.updateWithOffset(sha1, SettingsBase.EMPTY_BYTES, 0);
            PgpUtil.updateFromBuffer(sha1, stringBuffer);

            byte[] keygrip = stringBuffer.getBytes();
            PgpUtil.writeResult(keygrip, stringBuffer.length(), destination);
            return;
        }
        catch (CryptoException e)
        {
            throw new ProtocolException(e);
        }
    }

    private static void writePublicKeyParts(CryptoFacade sha1, AsymmetricKey key, BinaryBuffer stringBuffer) throws CryptoException
    {
        byte[] encodedPoint;
        // The prime always comes from the key's curve parameters. For Edwards and Montgomery keys,
        // a, b and g come from the fixed constants; otherwise they come from the curve, with the
        // base point rebuilt by deriveGenerator. n always comes from the curve order.
        CurveParams curve = key.getCurveParams();
        writeMpi(sha1, curve.prime, 'p', false, stringBuffer);

        if (key.isEdwards())
        {
            writeMpi(sha1, ED25519_A, 'a', false, stringBuffer);
            writeMpi(sha1, ED25519_B, 'b', false, stringBuffer);
            writeMpi(sha1, ED25519_G, 'g', false, stringBuffer);
        }
        else if (key.isMontgomery())
        {
            writeMpi(sha1, X25519_A, 'a', false, stringBuffer);
            writeMpi(sha1, X25519_B, 'b', false, stringBuffer);
            writeMpi(sha1, X25519_G, 'g', false, stringBuffer);
        }
        else
        {
            encodedPoint = CurveParams.deriveGenerator(curve.gx, curve.gy, curve, false, false);
            writeMpi(sha1, curve.coeffA, 'a', false, stringBuffer);
            writeMpi(sha1, curve.coeffB, 'b', false, stringBuffer);
            writeMpi(sha1, encodedPoint, 'g', false, stringBuffer);
        }

        writeMpi(sha1, curve.order, 'n', false, stringBuffer);

        // Compressed and private-only keys hash their stored encodedPublic bytes as they are; all
        // others re-encode the point with encodePoint(false).
        if (key.isCompressed() || key.isPrivateOnly())
        {
            encodedPoint = key.encodedPublic;
        }
        else
        {
            encodedPoint = key.encodePoint(false);
        }

        writeMpi(sha1, encodedPoint, 'q', false, stringBuffer);
    }

    private static void writeMpi(CryptoFacade sha1, byte[] buffer, char p, boolean unsigned, BinaryBuffer stringBuffer) throws CryptoException
    {
        boolean sign = false;
        int index = 0;
        int length = buffer.length;

        // Leading zero bytes are skipped, so a value of all zeros is written with length 0.
        for (; index < length && buffer[index] == 0; ++index);
        // Example: {0x00, 0x00, 0x9A, 0x01} with unsigned set gives index 2, sign true and a
        // written length of 3. The output is "(1:p", that length, ":", a zero byte, 0x9A, 0x01 and
        // ")". Curve values pass unsigned as false and never get the extra byte.
        if (unsigned && index < length && (buffer[index] & 0x80) != 0) sign = true;
        length -= index;

        stringBuffer.insertString("(1:");
        stringBuffer.appendChar(p);
        stringBuffer.appendInt(sign ? length + 1 : length);
        stringBuffer.appendChar(':');

        if (sign)
        {
            stringBuffer.appendChar('\0');
        }

        stringBuffer.appendBytesRange(buffer, index, length);
        stringBuffer.appendChar(')');

        buffer = stringBuffer.getBytes();
        PgpUtil.updateRange(sha1, buffer, 0, buffer.length);
    }

    private static void writeUnsigned(CryptoFacade sha1, byte[] buffer, int length) throws CryptoException
    {
        int index = 0;
        // Strips leading zeros the same way as writeMpi, but hashes only the bytes, plus one zero
        // byte when the top bit of the first nonzero byte is set. An all-zero buffer hashes
        // nothing.
        for (; index < length && buffer[index] == 0; ++index);

        if (index < length)
        {
            if ((buffer[index] & 0x80) != 0)
            {
                PgpUtil.updateRange(sha1, new byte[1], 0, 1);
            }

            PgpUtil.updateRange(sha1, buffer, index, length - index);
        }
    }
}

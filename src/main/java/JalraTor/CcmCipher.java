package JalraTor;

/**
 * A utility for working with AES CCM encryption data
 */
public class CcmCipher extends AesCipher
{
    public CcmCipher() throws CryptoException {
        super();
    }

    /**
     * Processes the block (encrypts or decrypts) in CCM mode using the parameter object (key, nonce, etc.)
     */
    static void processCcm(Params param, byte[] buffer, int offset, int count, boolean encrypt) throws CryptoException {
        // Accepts lengths 7 to 13 bytes. This keeps q = 15 - length in the range 2 to 8.
        if (param.key == null || param.key.length < 7 || param.key.length > 13)
            throw new CryptoException("Invalid nonce.");

        if (param.tag == null || param.tag.length != param.tagLength)
            throw new CryptoException("Invalid parameter: tag.");

        byte[] nonce = new byte[16];

        // CCM uses the CTR mode; q octets encode the data length
        int q = 15 - param.key.length;
        // With fewer than 4 length octets, count must fit in q bytes. For example, q = 3 allows at
        // most 16777215 bytes.
        if (q < 4 && count >= (1 << 8 * q))
            throw new CryptoException("The data is too large.");

        // Format of the blocks B0 (first block) and Ai (counter blocks)
        // B0: 1 byte flags, the nonce N, and q octets to encode the data length
        //     in octets.
        //     The flags octet contains the following information:
        //       - Bits 0..2: q-1 (for encoding the data length in q octets.)
        //       - Bits 3..5: (T-2)/2 (for encoding the auth tag length in octets. T is the size of the MAC).
        //       - Bit 6: Indicates the presence of the associated data.
        //       - Bit 7: Reserved
        //

        // Length of the associated data (used for the authentication):
        //   - if a < 2^16 - 2^8, then it is encoded in two octets
        //   - otherwise it is encoded in six octets: 0xff, 0xfe and then four octets encoding a.

        // Flags of the counter block
        nonce[0] = (byte)((q - 1) & 0x7);

        System.arraycopy(param.key, 0, nonce,1, param.key.length);

        // counter mode cipher initialized with the counter block
        BlockCipher5 cipher5 = new BlockCipher5();
        cipher5.setKey(param.iv);
        cipher5.setIv(nonce);
        cipher5.setMode(6);
        cipher5.setPadding(1);

        CbcMac ccm = new CbcMac(new BlockCipher5(), param.iv);
        ccm.initialize();

        int index = offset;
        int macSize = cipher5.getBlockSize() / 8;

        if (encrypt)
        {
            BlockCipher3 cipher = cipher5.createEncryptor();

            byte[] mac = computeMac(param, ccm, buffer, offset, count);
            try
            {
                cipher.processBlock(mac, 0, mac.length, mac, 0);
            }
            catch (Exception exc)
            {
                throw new CryptoException(exc.toString());
            }

            // Save the MAC value.
            System.arraycopy(mac, 0, param.tag, 0, param.tagLength);

            // Whole blocks are processed here. The final partial block is left for doFinal.
            while (index < offset + count - macSize)
            {
                try
                {
                    cipher.processBlock(buffer, index, mac.length, buffer, index);
                    index += macSize;
                }
                catch (Exception exc)
                {
                    throw new CryptoException(exc.toString());
                }
            }

            byte[] reminder;
            // The tail is copied into a block-sized buffer with zero padding before doFinal.
            if (count + offset - index > 0)
            {
                reminder = new byte[macSize];
                System.arraycopy(buffer, index, reminder, 0, count + offset - index);
            }
            else
                reminder = new byte[0];

            byte[] output;
            try
            {
                output = cipher.transform(reminder, 0, reminder.length);
            }
            catch (Exception exc)
            {
                throw new CryptoException(exc.toString());
            }

            System.arraycopy(output, 0, buffer, index, count + offset - index);
        }
        else
        {
            BlockCipher3 cipher = cipher5.createDecryptor();
            byte[] mac = new byte[macSize];

            try
            {
                System.arraycopy(param.tag, 0, mac, 0, param.tagLength);
                cipher.processBlock(mac, 0, mac.length, mac, 0);
                index += cipher.processBlock(buffer, offset, count, buffer, offset);

                int reminderSize = count - index + offset;
                byte[] block = new byte[macSize];
                System.arraycopy(buffer, index, block, 0, reminderSize);
                byte[] output = cipher.transform(block, 0, macSize);
                System.arraycopy(output, 0, buffer, index, reminderSize);
            }
            catch (Exception exc)
            {
                throw new CryptoException(exc.toString());
            }

            // The MAC is recomputed over the decrypted data and compared with the one carried in
            // the tag.
            byte[] otherMac = computeMac(param, ccm, buffer, offset, count);

            boolean equals = true;
            // All tag bytes are compared, with no early exit.
            for (int i = 0; i < param.tagLength; i++)
                if (otherMac[i] != mac[i])
                    equals = false;

            if (!equals)
                throw new CryptoException("Failed to decrypt. Invalid Mac.");
        }
    }

    /**
     * Computes the CCM mac for a given block
     */
    static byte[] computeMac(Params param, CbcMac ccm, byte[] buf, int offset, int count) throws CryptoException
    {
        // Build the B0 block
        byte[] nonce = new byte[16];

        boolean presenceOfAAD = param.aad != null && param.aad.length > 0;

        // If the AAD is presented
        if (presenceOfAAD)
            nonce[0] |= 1 << 6;

        // bits 3..5 hold (tagSize - 2) / 2
        nonce[0] |= (((param.tagLength - 2) / 2) & 0x7) << 3;

        // bits 0..2 hold q - 1, where q = 15 - nonce length
        nonce[0] |= ((15 - param.key.length - 1) & 0x7);

        System.arraycopy(param.key, 0, nonce, 1, param.key.length);

        // Encode the actual data length
        int length = count;
        int i = 1;
        // The length is written big-endian at the end of the block. For example, count 300 becomes
        // the bytes 0x01, 0x2C.
        while (length > 0)
        {
            nonce[nonce.length - i] = (byte) (length & 0xff);
            length = length >>> 8;
            ++i;
        }

        // Process B0.
        ccm.transformBlock(nonce, 0, nonce.length, null, 0);

        // Absorb AAD
        if (presenceOfAAD)
        {
            int offsetAAD = 0;
            // An AAD length below 0xff00 takes a 2-byte prefix. Anything larger uses the 6-byte
            // form that starts with 0xff 0xfe.
            if (param.aad.length < 0xff00)
            {
                offsetAAD = 2;
                ccm.writeByte((byte) (param.aad.length >> 8));
                ccm.writeByte((byte) param.aad.length);
            }
            else
            {
                offsetAAD = 6;
                ccm.writeByte((byte) 0xff);
                ccm.writeByte((byte) 0xfe);
                ccm.writeByte((byte) (param.aad.length >> 24));
                ccm.writeByte((byte) (param.aad.length >> 16));
                ccm.writeByte((byte) (param.aad.length >> 8));
                ccm.writeByte((byte) param.aad.length);
            }

            ccm.transformBlock(param.aad, 0, param.aad.length, null, 0);

            // pad to a block multiple
            offsetAAD = (offsetAAD + param.aad.length) % 16;

            if (offsetAAD != 0)
                for (int nIndex = offsetAAD; nIndex != 16; nIndex++)
                    ccm.writeByte((byte)0);
        }

        ccm.transformFinalBlock(buf, offset, count);

        return ccm.getOutput();
    }
}

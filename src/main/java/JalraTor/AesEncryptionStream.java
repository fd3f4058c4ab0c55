/*
 * Encrypts or decrypts a stream with AES-256 and stores its settings as a small header of work
 * factor, salt and IV. The constructor fills the IV with random bytes. code() then pulls input
 * from in-property 0 in 16-byte blocks and writes the result to out-property 0. getProperties and
 * setProperties turn the work factor, salt and IV into bytes and back in the same layout.
 * deriveKey builds the key by hashing the inherited name 2^workFactor times.
 */
package JalraTor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

class AesEncryptionStream extends CompressionCoder
{
    private boolean encrypt;
    /**
     * AES block size in bytes, which is also the chunk size code() reads from the input.
     */
    private int blockSize = 16;
    private byte[] key;
    //Low 6 bits: Work Factor (N), where "Work" = 2^N.
    //High bit: Is there a salt?      Second-highest bit: Is there an IV?
    private int workFactor = 19;
    private byte[] iv = new byte[16];
    /**
     * Only the first ivLength bytes of the 16-byte iv are random and serialized; the rest stay
     * zero.
     */
    private int ivLength = 8;
    /**
     * Zero means no salt bytes are written; the header then holds only IV data.
     */
    private int saltLength = 0;
    private byte[] salt = new byte[16];
    
    public AesEncryptionStream(boolean encrypt)
    {
        super(116459265L);
        this.encrypt = encrypt;
        try
        {
            // deriveIv fills the first ivLength bytes of iv; a checked CryptoException is rethrown
            // as ProtocolException.
            deriveIv();
        }
        catch (CryptoException ce)
        {
            throw new ProtocolException(ce);
        }
    }
    
    @Override
    public void code()
            throws ProtocolException
    {
        InputStreamSource in = getInProperty(0);
        ByteSink6 out = getOutProperty(0);
        try
        {
            BlockCipherBase cipher = CryptoUtils.getCipher("AES256");
            CryptoUtils.setMode(cipher, 1);
            CryptoUtils.setIv(cipher, iv);
            CryptoUtils.setKey(cipher, key);
            CryptoUtils.setPadding(cipher, 3);
            BlockCipher3 trans = null;
            if (encrypt)
                trans = cipher.createEncryptor();
            else
                trans = cipher.createDecryptor();

            byte[] inBytes = new byte[blockSize];
            byte[] outBytes = new byte[blockSize];
            // Only full 16-byte reads go through processBlock; the first short read ends the loop.
            int read = in.read(inBytes, 0, blockSize);
            while (read == blockSize)
            {
                int written = 0;
                try
                {
                    written = trans.processBlock(inBytes, 0, read, outBytes, 0);
                }
                catch (Exception e)
                {
                    throw new ProtocolException(e);
                }
                out.write(outBytes, 0, written);
                read = in.read(inBytes, 0, blockSize);
            }
            // A leftover partial block goes through transform as the final step. When the input
            // length is an exact multiple of 16, this step does not run.
            if (read > 0)
            {
                byte[] lastBytes;
                try
                {
                    lastBytes = trans.transform(inBytes, 0, read);
                }
                catch (Exception e)
                {
                    throw new ProtocolException(e);
                }
                out.write(lastBytes, 0, lastBytes.length);
            }
        }
        catch (CryptoException | IOException ce)
        {
            throw new ProtocolException(ce);
        }
    }
    
    @Override
    public boolean isReadOnly()
    {
        return true;
    }
    
    @Override
    public byte[] getProperties()
    {
        // Clears IV bytes past ivLength so this side's IV matches what setProperties rebuilds: it
        // zeroes iv and then copies only ivLength bytes.
        for (int i = ivLength; i < iv.length; ++i)
            iv[i] = 0;
        workFactor = 19;
        //
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // With the defaults (work factor 19, no salt, IV length 8), the first byte is 19 | 0x40 =
        // 0x53.
        bos.write((byte)(workFactor | ((saltLength != 0 ? 1 : 0) << 7) | ((ivLength != 0 ? 1 : 0) << 6)));
        if (saltLength != 0 || ivLength != 0)
        {
            // High nibble is saltLength-1 and low nibble ivLength-1, so an 8-byte IV gives 0x07.
            // The full default header is 0x53, 0x07 and then 8 IV bytes, 10 bytes in all.
            bos.write((byte)(((saltLength != 0 ? (byte)(saltLength - 1) : (byte)0) << 4) | (ivLength != 0 ? (byte)(ivLength - 1) : (byte)0)));
            if (saltLength > 0)
                bos.write(salt, 0, saltLength);
            if (ivLength > 0)
                bos.write(iv, 0, ivLength);
        }
        return bos.toByteArray();
    }
    
    @Override
    public void setProperties(byte[] bytes)
    {
        saltLength = 0;
        workFactor = 0;
        for (int i = 0; i < salt.length; ++i)
            salt[i] = 0;
        for (int i = 0; i < iv.length; ++i)
            iv[i] = 0;

        int pos = 0;
        byte first = bytes[pos];
        workFactor = (first& 0x3F); //0011 1111
        if ((first & 0xC0) == 0) //1100 0000 (check for needing salt/IV)
            return;
        // Each flag bit adds one, and the nibble holds the length minus one. For 0x53, 0x07 that
        // gives ivLength = 1 + 7 = 8 and saltLength = 0.
        saltLength = (first >> 7) & 1;
        ivLength = (first >> 6) & 1;
        ++pos;
        byte second = bytes[pos];
        saltLength += second >> 4;
        ivLength += ((int)second & 0xF);
        ++pos;
        for (int i = 0; i < saltLength; ++i)
        {
            salt[i] = bytes[pos];
            ++pos;
        }
        for (int i = 0; i < ivLength; ++i)
        {
            iv[i] = bytes[pos];
            ++pos;
        }
    }
    
    private void deriveIv()
            throws CryptoException
    {
        // Only ivLength random bytes are drawn. With the default of 8, iv[8..15] keep the zeros
        // they were created with.
        byte[] bytes = new byte[ivLength];
        new SecureRandom().nextBytes(bytes);
        for (int i = 0; i < ivLength; ++i)
            iv[i] = bytes[i];
    }
        

    public void setKey(byte[] key)
    {
        this.key = key;
    }
    
    public byte[] getKey()
    {
        return key;
    }

    public void deriveKey()
            throws CryptoException
    //Generate key from the name by repeated SHA-256 hashing.
    {
        ByteTransform sha256 = CryptoUtils.getDigest("sha256");
        byte[] nameBytes = null;
        try
        {
            nameBytes = name.getBytes("UTF-16LE");
        }
        catch (UnsupportedEncodingException uee)
        {
            throw new ProtocolException(uee);
        }
        byte[] currentHash = null;
        // The scratch buffer is at least 8 bytes and grows to the name's byte length when that is
        // longer.
        if (nameBytes.length > 8)
            currentHash = new byte[nameBytes.length];
        else
            currentHash = new byte[8];
        
        // The shift is done as int and then widened. A work factor of 19 gives 524288 rounds.
        long maxI = 1 << workFactor;
        byte[] i = {0, 0, 0, 0, 0, 0, 0, 0};
        for (long j = 0; j < maxI; ++j)
        {
            sha256.transformInto(nameBytes, 0, nameBytes.length, currentHash, 0);
            // Each round feeds the UTF-16LE name and then the 8-byte round counter into the same
            // digest.
            sha256.transformInto(i, 0, 8, currentHash, 0);
            //Increment i
            for (int k = 0; k < 8; ++k)
            {
                // Little-endian increment with carry. For example, {0xFF,0,...} becomes
                // {0x00,0x01,...}, because byte 0 wrapped to zero and the carry moved to byte 1.
                ++i[k];
                if ((i[k] & 0xFF) != 0) //If didn't need to roll over...
                    break;
            }
        }
        // An empty final transform closes the input, then finishDigest gives the 32-byte SHA-256
        // result that becomes the key.
        sha256.transform(SettingsBase.EMPTY_BYTES, 0, 0);
        key = CryptoUtils.finishDigest(sha256);
    }
}

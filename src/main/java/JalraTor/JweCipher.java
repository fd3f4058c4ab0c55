/*
 * Encrypts and decrypts JWE content with AES-GCM, or with AES-CBC plus HMAC, as chosen by the
 * header held in StatementBuffers. That object carries every part: keyBuffer holds the IV,
 * indexBuffer the cipher text, extraBuffer the authentication tag and rowBuffer the encrypted key.
 * The serialized header serves as additional authenticated data. encrypt compresses first, then
 * encrypts and fills the buffers; decrypt validates them, decrypts and only then decompresses.
 */
package JalraTor;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

class JweCipher extends ElementBase
{

	public JweCipher()
	{
		super();
	}
	
	/**
	 * Performs JWE encryption 
	 * @param cek - the content encryption key
	 * @param plainText - Data to be encrypted JWE.  
	 * @param sb - holds the header, IV, cipher text and authentication tag
	 */
	public void encrypt(byte[] cek, byte[] plainText, StatementBuffers sb)
	{
		byte[] aad;
		byte[] iv;
		int ivLengthBytes;
		
		validateJwe(cek, sb, true);
		
		String compression = sb.header.getCompression();
		if (!ByteUtil.isEmpty(compression))
		{
			plainText = compress(compression, plainText);
		}
		
		TextBuffer tb = new TextBuffer();
		applyHeader(sb.header, tb);
		// The header is written to tb once and its bytes are reused as AAD; the CBC path also
		// receives tb, so its HMAC covers the same bytes and their bit length.
		aad = tb.getBytes();
		
		// IV size is 12 bytes (96 bits) for GCM and 16 bytes (128 bits) for CBC.
		ivLengthBytes = (sb.header.isGcmEncryption() ? 96 : 128) / 8;
		
		// A caller-supplied IV must have exactly that length. Otherwise writeInteger is given the
		// empty buffer and the length, and the buffer's bytes afterwards are used as the IV.
		if (sb.keyBuffer.getLength() > 0)
		{
			if (ivLengthBytes != sb.keyBuffer.getLength())
			{
				throw new ProtocolException(117, "Invalid IV.");
			}
		}
		else
		{
			StringUtil2.writeInteger(sb.keyBuffer, ivLengthBytes);
		}
		iv = sb.keyBuffer.getBytes();
		
		if (sb.header.isGcmEncryption())
		{
			ProviderAesCipher cipher = new ProviderAesCipher(this, this);
			
			cipher.setMode(6);
			cipher.setKey(cek);
			cipher.setIv(iv);
			cipher.setAad(aad);
			// A 128-bit tag is produced; it is stored in extraBuffer next to the cipher text in
			// indexBuffer.
			cipher.setTagBits(128);
			cipher.setInput(plainText);
			
			cipher.encryptData();			

			sb.indexBuffer.setBytes(cipher.getOutput());
			sb.extraBuffer.setBytes(cipher.getTag());
		}
		else if (sb.header.isCbcEncryption())
		{
			encryptWithCekHmac(cek, plainText, tb, sb);
		}
		else
		{
			throw new ProtocolException(103, "Unsupported encryption algorithm.");
		}
	}
	
	/**
	 * Performs JWE decryption
	 * @param cekBytes - the content encryption key
	 * @param sb - holds the header, IV, cipher text and authentication tag
	 * @return - the decrypted, decompressed data
	 */
	public byte[] decrypt(byte[] cekBytes, StatementBuffers sb)
	{
		byte[] plain;
		byte[] iv;
		byte[] cipherText;
		byte[] aad;
		byte[] tag;
		TextBuffer tb = new TextBuffer();
		
		validateJwe(cekBytes, sb, false);
		
		iv = sb.keyBuffer.getBytes();		
		cipherText = sb.indexBuffer.getBytes();
		applyHeader(sb.header, tb);
		aad = tb.getBytes();
		tag = sb.extraBuffer.getBytes();
		
		if (sb.header.isGcmEncryption())
		{
			// Any exception from the GCM cipher is reported as error 115 with its message.
			try
			{
				ProviderAesCipher cipher = new ProviderAesCipher(this, this);			
				
				cipher.setMode(6);
				cipher.setKey(cekBytes);
				cipher.setIv(iv);
				cipher.setAad(aad);
				cipher.setTag(tag);
				cipher.setInput(cipherText);				

				cipher.decryptData();
				
				plain = cipher.getOutput();
			}
			catch (Exception e)
			{
				throw new ProtocolException(115, "Error decrypting: " + ProtocolException.messageOf(e));
			}
		}
		else if (sb.header.isCbcEncryption())
		{
			plain = decryptAesCbcHmac(cekBytes, iv, cipherText, tb, tag);
		}
		else
		{
			throw new ProtocolException(103, "Unsupported decryption algorithm.");
		}
		
		// Decompression runs only after decryption and authentication have succeeded, on the
		// recovered bytes.
		String compression = sb.header.getCompression();
		if (compression.length() > 0)
		{
			plain = decompress(compression, plain);
		}
		
		return plain;
	}
	
	/**
	 * Validates the content encryption parameters
	 * @param cekBytes - byte array
	 * @param sb - {@link StatementBuffers}
	 */
	private void validateJwe(byte[] cekBytes, StatementBuffers sb, boolean forEncryption)
	{
		// The presence checks apply only to decryption, since encrypt fills the IV, cipher text
		// and tag buffers itself.
		if (!forEncryption)
		{
		    if (sb.header.isDirect())
		    {
		        if (sb.rowBuffer.getLength() > 0)
		        {
		            throw new ProtocolException(101, "Error validating JWE parameters. The encrypted key should not be present when using direct encryption.");
		        }
		    }
		    else if (!sb.header.isEcdh() && sb.rowBuffer.getLength() <= 0)
			{
				throw new ProtocolException(101, "Error validating JWE parameters. The encrypted key is not present.");
			}
		    
			if (sb.keyBuffer.getLength() <= 0)
			{
				throw new ProtocolException(101, "Error validating JWE parameters. The IV is not present.");
			}
			
			if (sb.indexBuffer.getLength() <= 0)
			{
				throw new ProtocolException(101, "Error validating JWE parameters. The cipher text is not present.");
			}
			
			if (sb.extraBuffer.getLength() <= 0)
			{
				throw new ProtocolException(101, "Error validating JWE parameters. The authentication tag is not present.");
			}
		}

		// In both directions the CEK must exist and its size must equal the header's key length; a
		// null key fails here before any cipher is built.
		if (cekBytes == null || sb.header.getKeyLength() != cekBytes.length)
		{
			throw new ProtocolException(101, "Invalid Content Encryption Key (CEK). The size of the key is incorrect or missing.");
		}
	}
	
	private static void applyHeader(JweHeader dst, TextBuffer src)
	{
		dst.writeTo(src);
	}
	
    private static void encryptWithCekHmac(byte[] cek, byte[] plainText, TextBuffer src, StatementBuffers sb)
    {
        byte[] iv;
        byte[] tagBytes;
        byte[] cipherText;
        byte[] aad;
        byte[] al;
        // The composite key is split into a MAC half and an encryption half. Keys of 256, 384 and
        // 512 bits give 16-, 24- and 32-byte halves, and a null key counts as 0 bits and is
        // rejected.
        int cekBits = 8 * (cek == null ? 0 : cek.length);
        
        if (cekBits != 256 && cekBits != 384 && cekBits != 512)
        {
            throw new ProtocolException(106, "Invalid key size.");
        }
        
        iv = sb.keyBuffer.getBytes();
        aad = src.getBytes();
        al = new byte[8];
        // AL is the AAD length in bits as an 8-byte big-endian value; a 50-byte header gives 400 =
        // 0x190, stored as 00 00 00 00 00 00 01 90.
        writeLong(8 * src.getLength(), al, 0);
        
        // The first half keys the HMAC and the second half keys the AES encryption.
        byte[] mi = firstHalf(cek);
        byte[] ki = secondHalf(cek);
        
        ProviderAesCipher cipher = new ProviderAesCipher(null, new Object());
        cipher.setPadding(0);
        cipher.setMode(0);
        cipher.setIv(iv);
        cipher.setKey(ki);
        cipher.setInput(plainText);
        
        cipher.encryptData();
        
        cipherText = cipher.getOutput();
                
        // The tag is the HMAC output cut to half the key length, 16 bytes for a 256-bit key, which
        // is why setBytes is given halflen.
        int halflen = cekBits / 16;
        tagBytes = aesCbcHmacEncrypt(mi, aad, iv, cipherText, al, halflen);
        sb.extraBuffer.setBytes(tagBytes, halflen);
        sb.indexBuffer.setBytes(cipherText);
    }
    
    private static byte[] decryptAesCbcHmac(byte[] cekBytes, byte[] iv, byte[] cipherText, TextBuffer aad, byte[] tag)
    {
        byte[] expectedTag;
        byte[] al;
        byte[] mi;
        byte[] ki;
        byte[] decryptedBytes = null;
        int cekBits = 8 * (cekBytes == null ? 0 : cekBytes.length);
        boolean decryptSuccess = true;
        final int halflen;
        
        if (cekBits != 256 && cekBits != 384 && cekBits != 512)
        {
            throw new ProtocolException(106, "Invalid key size.");
        }
        
        mi = firstHalf(cekBytes);
        ki = secondHalf(cekBytes);
        al = new byte[8];
        writeLong(8 * aad.getLength(), al, 0);
                
        ProviderAesCipher cipher = new ProviderAesCipher(null, new Object());
        cipher.setPadding(0);
        cipher.setMode(0);
        cipher.setIv(iv);
        cipher.setKey(ki);
        cipher.setInput(cipherText);
        
        // A decryption failure only sets the flag, so the tag is still computed and compared, and
        // every failure ends in the same error.
        try
        {
        	cipher.decryptData();
        }
        catch (ProtocolException e)
        {
        	decryptSuccess = false;
        }
                
        // Same halves as encryption: a 256-bit key expects a 16-byte tag, and a tag of any other
        // length is rejected.
        halflen = (cekBits / 2) / 8;
        if (tag.length != halflen)
        {
            decryptSuccess = false;
        }        
        
        // The HMAC covers the cipher text, not the plain text, so it does not depend on whether
        // decryption worked; each of the halflen tag bytes is compared without stopping early.
        expectedTag = aesCbcHmacEncrypt(mi, aad.getBytes(), iv, cipherText, al, halflen);
        for (int i = 0; i < halflen; i++)
        {
            if (i >= tag.length || expectedTag[i] != tag[i])
            {
                decryptSuccess = false; //don't throw here - continue processing
            }
        }
        
        // The output is read only when both decryption and the tag check passed.
        if (decryptSuccess)
        {
            decryptedBytes = cipher.getOutput();
        }
        
        if (!decryptSuccess)
        {
            throw new ProtocolException(115, "Error decrypting: Invalid cipher or tag.");
        }

        return decryptedBytes;
    }
    
    /**
     * Example: a 32-byte CEK gives bytes 0 to 15 here and 16 to 31 from secondHalf; both callers
     * check the key size first.
     */
    private static byte[] firstHalf(byte[] src)
    {
        byte[] firstHalf = new byte[src.length / 2];
        System.arraycopy(src, 0, firstHalf, 0, firstHalf.length);
        return firstHalf;
    }
    
    private static byte[] secondHalf(byte[] src)
    {
        byte[] secondHalf = new byte[src.length / 2];
        System.arraycopy(src, src.length / 2, secondHalf, 0, secondHalf.length);
        return secondHalf;
    }
    
    private static byte[] aesCbcHmacEncrypt(byte[] key, byte[] aad, byte[] iv, byte[] ciphertext, byte[] al, int tagLen) 
    {
        HashStream hash = new HashStream(null, new Object());
        
        // The hash algorithm follows the tag length: 16 and 24 each select their own code, and any
        // other length, 32 here, selects a third.
        if (tagLen == 16)
        {
        	hash.setAlgorithm(13);
        }
        else if (tagLen == 24)
        {
        	hash.setAlgorithm(14);
        }
        else 
        {
        	hash.setAlgorithm(15);
        }
        
        hash.setEncodeOutput(false);
        hash.setKey(key);
        // Inputs go in the order AAD, IV, cipher text, AL; the last call, flagged true, returns
        // the MAC bytes.
        hash.processBytes(aad, false);
        hash.processBytes(iv, false);
        hash.processBytes(ciphertext, false);

        return hash.processBytes(al, true);
    }
    
    private static byte[] compress(String compression, byte[] plainText)
    {
        if (compression.equals("DEF"))
        {
            // RFC 7516 "DEF" is raw DEFLATE (RFC 1951), without a zlib header.
            Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
            deflater.setInput(plainText);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Output is drained in 4096-byte chunks until the deflater reports the stream
            // finished.
            byte[] chunk = new byte[4096];
            while (!deflater.finished())
                out.write(chunk, 0, deflater.deflate(chunk));
            deflater.end();
            return out.toByteArray();
        }
        else
        {
            throw new ProtocolException(102, "Unsupported compression algorithm.");
        }
    }
    
    private static byte[] decompress(String compression, byte[] plain)
    {
        if (compression.equals("DEF"))
        {
        	try
        	{
	            // Raw inflate without a zlib header, matching compress.
	            Inflater inflater = new Inflater(true);
	            inflater.setInput(plain);
	            ByteArrayOutputStream out = new ByteArrayOutputStream();
	            byte[] chunk = new byte[4096];
	            while (!inflater.finished())
	            {
	                int count = inflater.inflate(chunk);
	                // No output while the inflater still wants input or a dictionary means the
	                // data cannot be completed; throwing here keeps the loop from spinning
	                // forever.
	                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary()))
	                    throw new ProtocolException(102, "Cannot decompress plain text: the data ends early.");
	                out.write(chunk, 0, count);
	            }
	            inflater.end();
	            return out.toByteArray();
        	}
        	catch (DataFormatException e)
        	{
        		throw new ProtocolException(102, "Cannot decompress plain text: " + e.getMessage());
        	}
        }
        else
        {
            throw new ProtocolException(102, "Unsupported compression algorithm.");
        }
    }
    
    private static void writeLong(long value, byte[] dst, int start)
    {
    	int v, p;
    	
    	// Bytes are written from the last position back, low byte first, which yields big-endian
    	// order.
    	for (p = 7; p >= 0; p--)
    	{
    		v = (int)(value & 0xFF);
    		dst[start + p] = (byte)v;
    		value >>>= 8;
    	}
    }

}

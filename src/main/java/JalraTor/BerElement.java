package JalraTor;

/**
 * A BER element that can be decoded incrementally. decodeFrom may be called again with more bytes
 * until finished is set.
 */
class BerElement {

    // Stores encoding tag of the element (defaults to the universal NULL tag).
    int expectedTag = 5;

    // Contains encoded data.
    byte[] content = new byte[0];

    // Used for deciding if type checking is performed while decoding.
    boolean validateTag = true;

    // Used for deciding type of encoding.
    boolean definite = true;

    int headerLength = 0;
    int actualTag = 0;
    int contentLength = 0;
    boolean indefinite = false;
    boolean headerComplete = false;
    boolean finished = false;
    private int startOffset = 0;
    private int endOffset = 0;


    /// <summary>
    /// Sets the value specifying the tag bits for the constructor.  
    /// </summary>
    public void setExpectedTag(int value)
    {
        expectedTag = value;
    }


    /// <summary>
    /// Sets a flag indicating if explicit type checking is performed.
    /// </summary>
    public void setValidateTag(boolean value)
    {
        validateTag = value;
    }


    /// <summary>
    /// Sets a flag indicating if print as definite length or indefinite length.
    /// </summary>
    public void setDefinite(boolean value)
    {
        definite = value;
    }
    

    public boolean isDefinite()
    {
        return definite;
    }


    /// <summary>
    /// Creates a BER element for encoding.
    /// </summary>
    /// <param name="bew">Writer used for encoding.</param>
    public void encodeTo(DerWriter bew) throws ProtocolException
    {
        bew.write(content, expectedTag);
    }
    
    
    // Decodes the current instance. Verifies if fields of the instance can be
    // extracted from the content.
    //
    // Parameters:
    //   content - Contains encoded data of the instance.
    //
    // Exceptions:
    //   ProtocolException: Content is supplied in wrong format or length, and
    //     one of the validation tests has been failed.
    public void decode(byte[] content) throws ProtocolException
    {
    	// decode needs the whole element in one buffer; partial input gives error 447.
    	decodeFrom(content, 0);

    	if (!finished)
    		throw new ProtocolException(447,
    				"No more data.");
    }

    public int decodeFrom(byte[] content, int offset) throws ProtocolException
    {
        if (finished) 
			return offset;

        if (!headerComplete) {
       
        	startOffset = offset;
        	
        	offset = decodeHeader(content, offset);
     		
     		if (!headerComplete)
     			return offset;

         	// A definite zero length finishes at once, before any tag check and without calling
         	// onDecoded.
         	if (!indefinite && contentLength == 0) {
         		 finished = true;
         		 return offset;
         	}
         	
        	if (validateTag)
        		checkTagMatch();
        }
        
        int res = decodeContent(content, offset);
        
        if (finished)
        	onDecoded();
        
        return res;
    }
    
    
    // Decodes the contents of the BER element. Reads as many bytes from buffer
    // as the length found from the header fields of the BER element.
    // Verifies if fields of the instance can be extracted from the contents.
    //
    // Parameters:
    //   content - Array of bytes where the input is read.
    //
    // Exceptions:
    //   ProtocolException: One of the validation tests failed.
    protected int decodeContent(byte[] buffer, int offset)
    {
    	if (indefinite)
    		throw new ProtocolException(702, "Not implemented.");
    	
    	// When the content is not yet fully in the buffer, the offset is returned unchanged so the
    	// caller can retry with more data.
    	if (!headerComplete || offset + contentLength >  buffer.length)
            return offset;
    	
        content = ByteUtil.copyRange(buffer, offset, contentLength);
        offset += contentLength;
    	finished = true;
    	
    	return skipEndOfContents(buffer, offset);
    }
    

    protected void onDecoded()
    {
    }
    

    public byte[] getBytes(byte[] buffer)
    {
    	return ByteUtil.copyRange(buffer, startOffset, endOffset - startOffset);
    }
    
    
    public int decodeHeader(byte[] buffer, int offset)
    {
        int rd,
            hl;
            
        // Needs at least tag and length bytes. Otherwise nothing is consumed and the header stays
        // incomplete.
        if (buffer.length - offset < 2)
        	return offset;
            
        actualTag = readByte(buffer, offset++);
        hl = 1;

        // BER-decoding does not support tag numbers >= 31.
        if ((actualTag & 0x1F) == 31)
			throw new ProtocolException(
					305,
						"Unsupported version.");

        rd = readByte(buffer, offset++);
        hl++;
        // A 00 00 pair, ignoring the constructed bit, is an end-of-contents marker and finishes
        // the element.
        finished = ((actualTag & ~0x20) == 0) &&
        		((rd & ~0x20) == 0);
        
        if (finished)
        	return offset;
        	
        if ((rd & 0x80) > 0) {
            
        	// In long form the low 7 bits give the number of length bytes. 0x82 0x01 0x00 means 2
        	// bytes and a length of 256.
        	byte sc = (byte) (rd & ~0x80);
            indefinite = (sc == 0);
            
            if (indefinite) {
            	headerComplete = true;
            	return offset;
            }

            // At most 4 length bytes are accepted so the length fits in an int.
            if (sc > 4)
				throw new ProtocolException(
						446,
							"Error decoding.");

            contentLength = 0;

            // If the length bytes are incomplete, the tag and first length byte are rewound so the
            // header is read again.
            if (offset + sc > buffer.length)
            	return offset - 2;
            
            for (int i = 0; i < sc; i++) {
            	
               contentLength = (contentLength << 8) | readByte(buffer, offset++);
               hl++;
            }
        } else
            contentLength = rd;
        
        headerComplete = true;
        headerLength = hl;
        
        return offset;
    }
    

    protected int readByte(byte[] buffer, int offset)
    {
    	return buffer[offset] & 0xFF;
    }


    // The tag at offset, or -1 when the content ends before it.
    protected int peekTag(byte[] buffer, int offset)
    {
    	return offset < buffer.length && hasMore(buffer, offset) ? readByte(buffer, offset) : -1;
    }


    // Gets encoded content of the BER element.
    public byte[] getValueBytes()
    {
    	return getValue().data;
    }
    
    
    public ByteCursor getValue() throws ProtocolException
    {
    	DerWriter bew;
    	
    	bew = new DerWriter();
    	encodeTo(bew);
    	return bew.toCursor();
    }
    

    // Validates that the tag read from the buffer matches expectedTag.
    protected void checkTagMatch() throws ProtocolException
    {
        // The constructed bit 0x20 is ignored, so primitive and constructed forms of the same tag
        // both match.
        if ((actualTag & ~0x20) !=
        		(expectedTag & ~0x20))

            throw new ProtocolException(
        		222,
        		"ASN type mismatch. Expected: " +
        				expectedTag + " Found: " + actualTag);
    }


    /// <summary>
    /// Adopts parsed tag.
    /// </summary>
    public void adoptActualTag()
    {
        expectedTag = actualTag;
    }
    
    
    public int skipEndOfContents(byte[] buffer, int offset)
    {
    	if (indefinite) {
    		
    		// An indefinite element needs its two zero end bytes. If they are not yet present, it
    		// waits and stays unfinished.
    		if (offset + 1 >= buffer.length)
    			return offset;
    			
    		if (readByte(buffer, offset) != 0 || readByte(buffer, offset + 1) != 0)
				throw new ProtocolException(
						446,
							"Error decoding.");

    		offset += 2;
    	}
    	
    	finished = true;
        endOffset = offset;
    	return offset;
    }
    
    
    public boolean hasMore(byte[] buffer, int offset)
    {
    	if (indefinite)
    		return offset + 1 < buffer.length && !((buffer[offset] & 0xFF) == 0 && (buffer[offset + 1] & 0xFF) == 0);

    	// For definite lengths, more content remains while the offset is before header start plus
    	// header length plus content length.
    	return offset < startOffset + headerLength + contentLength;
    }
}

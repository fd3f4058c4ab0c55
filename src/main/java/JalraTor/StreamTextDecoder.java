package JalraTor;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Decodes a byte stream into characters and passes them to a consumer.
 */

public final class StreamTextDecoder {
    private final static char REPLACEMENT_CHAR = '\ufffd';
    private CharsetDecoder decoder;
    private CharSink consumer;
    private CharBuffer charBuffer;
    // this is required in case the byte stream ends on a byte boundary other than
    // what the decoder is expecting
    private byte[] pendingBytes;
    private char replacementChar;

    /**
     * Construct a decoder (with default buffer size) with a consumer
     * object to receive the data that comes in. This stream decoder defaults
     * the character set to the one specified with no character substitution
     * (throw on exception)
     *
     * @param charSet   the character set to map character data    
     * @param consumer  the character array consumer that will receive data decoded by this class
     */
    public StreamTextDecoder(String charSet, CharSink consumer) {
        // 4096 is the default character buffer size.
        this(4096, charSet, null, consumer);
    }

    /**
     * Construct a decoder for UTF-8 data with no character substitution
     * (throw on exception).
     *
     * @param capacity  the buffered character capacity for receiving decoded character data
     * @param consumer  the character array consumer that will receive data decoded by this class
     */
    public StreamTextDecoder(int capacity, CharSink consumer) {
        this(capacity, "utf-8", null, consumer);
    }

    /**
     * Construct a decoder to receive data and pass it to a consumer.
     *
     * @param capacity  the buffered character capacity for receiving decoded character data
     * @param charSet   the character set used to decode the character data
     * @param consumer  the character array consumer that will receive data decoded by this class
     */
    public StreamTextDecoder(int capacity, String charSet, CharSink consumer) {
        this(capacity, charSet, null, consumer);
    }

    /**
     * Construct a decoder to receive data and pass it to a consumer.
     *
     * @param capacity            the buffered character capacity for receiving decoded character data
     * @param charSet             the character set used to decode the character data
     * @param replacementSt       the string that will be used as a replacement for invalid unicode characters
     * @param consumer            the character array consumer that will receive data decoded by this class
     */
    public StreamTextDecoder(int capacity, String charSet, String replacementSt, CharSink consumer) {
        charBuffer = CharBuffer.allocate(capacity);
        decoder = Charset.forName(charSet).newDecoder();
        // With no replacement string, bad input is reported and surfaces as a ConnectorException.
        // Otherwise it is replaced.
        if(StringUtils3.isNullOrEmpty(replacementSt)) {
            decoder.onMalformedInput(CodingErrorAction.REPORT);
            decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
        } else {
            decoder.onMalformedInput(CodingErrorAction.REPLACE);
            decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
            decoder.replaceWith(replacementSt);
        }
        // if the decoding is UTF-8 based, then assign the replacement chars manually since the JDK
        // does bad stuff with the Unicode endianess check
        if (StringUtils3.equalsIgnoreCase(charSet, "utf-8") && !StringUtils3.isNullOrEmpty(replacementSt)) {
             replacementChar = replacementSt.charAt(0);
        }

        decoder.reset();
        this.consumer = consumer;
    }

    /**
     * Decode the bytes passed in and send the result to the configured consumer.
     *
     * @param data    the byte stream of character data to decode
     * @param offset  the offset to begin reading the byte data
     * @param length  the number of bytes to decode
     */
    public void decodeBytes(byte[] data, int offset, int length)
    throws Exception
    {
        try {
            // add any pending bytes from the previous read to the start of the 
            // buffer
            ByteBuffer buffer = null;
            // Leftover bytes from the last call go first, so a split sequence is joined. For
            // example, 1 leftover byte plus 10 new bytes makes an 11-byte buffer.
            if (pendingBytes != null) {
                buffer = ByteBuffer.allocate(pendingBytes.length + length);
                buffer.put(pendingBytes);
                buffer.put(data, offset, length);
                buffer.rewind();
            } else {
                buffer = ByteBuffer.wrap(data, offset, length);
            }

            CoderResult result = null;
            // Loops while the output buffer overflows, draining it each time, until all complete
            // input is consumed.
            do {
                charBuffer.clear();
                result = decoder.decode(buffer, charBuffer, false);
                // error - throw an exception
                if (result.isError()) {
                  result.throwException();
                }    
                drainBuffer();
            } while(!result.isUnderflow());
            
            // keep any pending bytes for the next read since we are underflowed
            // when decoding the bytes
            buffer = buffer.slice();
            if (buffer.remaining() > 0){
                pendingBytes = new byte[buffer.remaining()];
                buffer.get(pendingBytes);
            } else {
                pendingBytes = null;
            }
            
        } catch (CharacterCodingException ex) {
            throw new ConnectorException("TextDecoder", "Unable to translate bytes from specified code page using encoding " + decoder.charset().name(), ex);
        }
    }

    public void finish() throws Exception {
        this.flush(false);
    }

    /**
     * Finalize decoding of the data passed in. If specified, send remaining data
     * to the configured consumer.
     *
     * @param invalidData  throw away any bytes passed to {@code decodeBytes} if the data
     *                     is invalid, otherwise send any decoded bytes to the consumer.
     *                     If this flush call is invoked after
     *                     a valid call to {@code decodeBytes} set this to {@code false}
     */
    public void flush(boolean invalidData) throws Exception {
        charBuffer.clear();
        try {
            // true discards the leftover bytes without decoding them. Either way, the decoder is
            // reset for reuse.
            if (invalidData) {
               pendingBytes = null;
            }
            // still need to flush out any pending bytes
            else {
                ByteBuffer buffer = null;
                if (pendingBytes != null) {
                    buffer = ByteBuffer.wrap(pendingBytes);
                } else {
                    buffer = ByteBuffer.allocate(0);
                }
                // endOfInput=true makes an incomplete trailing sequence count as an error or a
                // replacement instead of being held.
                CoderResult result = decoder.decode(buffer, charBuffer, true);
                if (!result.isUnderflow()){
                    result.throwException();
                }
                drainBuffer();
                pendingBytes = null;
                charBuffer.clear();  
                // Emits any final output the charset holds internally. This must follow the
                // end-of-input decode.
                result = decoder.flush(charBuffer);
                if (!result.isUnderflow()){
                    result.throwException();
                }
                drainBuffer();
            }
            decoder.reset();
        } catch (CharacterCodingException ex) {
            throw new ConnectorException("TextDecoder", "Unable to translate bytes from specified code page using encoding " + decoder.charset().name(), ex);
        }
    }


    /**
     * 0 means no UTF-8 replacement character is set.
     */
    private boolean hasReplacement() {
        return replacementChar != 0;
    }

    /**
     * Empty the buffer and forward the contents to the consumer if it exists
     */
    private void drainBuffer() throws Exception{
        charBuffer.flip();
        // pass the decoded text to the consumer
        if (consumer != null && charBuffer.remaining() > 0){
          char [] decodedCharactersArray = charBuffer.array();
          int offset = charBuffer.arrayOffset();
          int len = charBuffer.remaining();

          // if a replacement character is defined for UTF-8, just assume it and replace.
          // The reason for this is that if the character is invalid, Java will do balancing of the
          // Unicode endianess value prior to doing character substitution and this doesn't make much
          // sense since we don't really care about the endianess of bad data... The downside to this
          // is that good data can be replaced with a substitute character, but this is really
          // controlled by the user based on their provided replacement character
          for (int i = 0; hasReplacement() && (i < len); i++){
              if (decodedCharactersArray[i + offset] == REPLACEMENT_CHAR)
                  decodedCharactersArray[i + offset] = replacementChar;
          }
          consumer.write(decodedCharactersArray, offset, len);
        }
        charBuffer.clear();
    }
}

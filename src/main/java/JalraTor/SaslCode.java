/*
 * Decodes the value at index 0, rejecting codes outside 0 to 4.
 */
package JalraTor;

class SaslCode extends MessageBase {

    public int readSaslCode() {
        int code = decode(readAt(0));

        if (code < 0 || code > 4) {
            throw new ProtocolException(600, "Invalid SASL Code.");
        }

        return code;
    }
}

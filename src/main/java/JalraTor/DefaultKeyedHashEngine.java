/*
 * Computes keyed hashes (HMACs) from a case-insensitive algorithm name chosen at init. init builds
 * the matching HMAC object from the key and initializes it. update streams data into it, and only
 * the final block produces the result that getMac returns. reset reinitializes the same instance
 * with the same key and clears the stored result, so init must be called before update, reset or
 * getMac can give a result.
 */
package JalraTor;

public class DefaultKeyedHashEngine
    implements KeyedHashEngine {

    /**
     * Holds the HMAC object built by init; it stays null until the first successful init.
     */
    private ByteContentBase algorithm;
    /**
     * Starts empty and is replaced only when a final block is processed, so getMac returns the
     * field itself, not a copy.
     */
    private byte[] digest = new byte[0];

    @Override
    public void init( String algorithm, byte[] key )
        throws CryptoException {

        // Lowercasing makes the match case-insensitive, so "HmacSHA256" becomes "hmacsha256" and
        // selects Sha256Hmac; a null name fails here with a NullPointerException.
        String normalizedAlgorithm = algorithm.toLowerCase();
        if( normalizedAlgorithm.equals( "hmacsha1" ) ){
            this.algorithm = new Sha1Hmac( key );
        }
        else if( normalizedAlgorithm.equals( "hmacmd5" ) ){
            this.algorithm = new Md5Hmac( key );
        }
        else if( normalizedAlgorithm.equals( "hmacsha256" ) ){
            this.algorithm = new Sha256Hmac( key );
        }
        else if( normalizedAlgorithm.equals( "hmacsha224" ) ){
            this.algorithm = new Sha224Hmac( key );
        }
        else if( normalizedAlgorithm.equals( "hmacsha384" ) ){
            this.algorithm = new Sha384Mac( key );
        }
        else if( normalizedAlgorithm.equals( "hmacsha512" ) ){
            this.algorithm = new Sha512Hmac( key );
        }
        else if( normalizedAlgorithm.equals( "hmacripemd160" ) ){
            this.algorithm = new Ripemd160Hmac( key );
        }
        else {
            // The throw comes before any assignment, so an engine that was already set up keeps
            // its previous algorithm and key.
            throw new CryptoException( "Could not create keyed hash algorithm: \"" + algorithm + "\" not supported." );
        }
        this.algorithm.initialize();
    }

    @Override
    public void update( byte[] data, int offset, int length, boolean isFinalBlock )
        throws CryptoException {

        if( isFinalBlock ){
            algorithm.transformFinalBlock( data, offset, length );
            // Until the final block has been written, getMac returns an empty array.
            digest = algorithm.getOutput();
            return;
        }
        // Intermediate blocks are only fed into the running hash; no output buffer is given, so
        // nothing is copied out until the final block.
        algorithm.transformBlock( data, offset, length, null, 0 );
        return;
    }

    @Override
    public void reset()
        throws CryptoException {

        // Reset for reuse with the same key. This throws if init has never been called.
        algorithm.initialize();
        digest = new byte[0];
    }

    @Override
    public byte[] getMac(){
        return digest;
    }
}

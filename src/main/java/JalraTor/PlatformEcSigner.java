/*
 * Implements EcEngine by delegating to a PlatformEcEngine created for the EC algorithm and the
 * configured provider name. setKey or generateKey must run first, because each creates the engine
 * that the reset, mode, sign, verify and key derivation calls use. Edwards and Montgomery keys and
 * the curve values 3 to 6 are refused with a CryptoException, and the message-level sign and
 * verify calls always throw.
 */
package JalraTor;

/**
 * EC implementation of EcEngine backed by the platform crypto provider.
 */
public class PlatformEcSigner implements EcEngine {

	/**
	 * Stays null until setKey or generateKey runs; methods that delegate to it before then fail.
	 */
	PlatformEcEngine engine = null;
    AsymmetricKey keyParams = new AsymmetricKey();
    
    /**
     * Read only when an engine is created, so setProviderName affects the next setKey or
     * generateKey, not an existing engine.
     */
    private String providerName = "";
    
    public void setProviderName(String provider){
    	providerName = provider;
    }
    
    @Override
    public void setKey(AsymmetricKey key) throws CryptoException {
    	// Edwards and Montgomery keys are refused before an engine is created.
    	if(key.isEdwards() || key.isMontgomery()){
    		throw new CryptoException("EdDSA is not supported in the platform crypto implementations");
    	}
    	engine = new PlatformEcEngine("EC", this.providerName);
        engine.setKey(key);
        // Assigned only after engine.setKey returns, so if that call throws, getKey still reports
        // the previous key.
        keyParams = key;
    }

    @Override
    public void reset() {
        engine.reset();
    }

    @Override
    public AsymmetricKey getKey() {
        return keyParams;
    }

    public AsymmetricKey generateKey(int params) throws CryptoException {
    	// Curves 3 to 6 are the EdDSA/XDH curves
    	if(params == 3 || params == 4 ||
    			params == 5 || params == 6){
    		throw new CryptoException("Generating EdDSA is not supported in the Java platform implementation.");    		
    	}
    	engine = new PlatformEcEngine("EC", this.providerName);
        engine.initCurve(params);
        // The generated key is returned but not stored in keyParams, so getKey keeps returning the
        // last key given to setKey.
        return engine.generate(true);
    }

    @Override
    public void setMode(int mode) {
        engine.setMode(mode);
    }

    @Override
    public byte[] sign(byte[] data)
            throws CryptoException {
    	return engine.sign(data, "");
    }
    
    @Override
    public boolean verify(byte[] plaintext, byte[] signature) throws CryptoException {  	
    	return engine.verify(plaintext, "", signature);
    }
    
    @Override
    public byte[] signMessage(byte[] data, boolean prehash, byte[] context) throws CryptoException{
    	// The message sign and verify variants always throw.
    	throw new CryptoException("EdDSA: Platform implementation does not support EdDSA.");
    }    
    
    @Override
    public boolean verifyMessage(byte[] plaintext, byte[] signature, boolean prehash, byte[] context) throws CryptoException{
    	throw new CryptoException("EdDSA: Platform implementation does not support EdDSA.");    	
    }
   
    @Override
    public byte[] deriveKey(AsymmetricKey peerPublic, int bitLen, byte[] salt, byte[] otherInfo, byte[] mask) throws CryptoException {
        return engine.deriveKey(peerPublic, bitLen, salt, otherInfo, mask);
    }

    @Override
    public byte[] deriveKeyWithLabel(AsymmetricKey peerPublic, String label, byte[] algId, byte[] nonceOne, 
                                     byte[] nonceTwo, byte[] entityInfoOne, byte[] entityInfoTwo) throws CryptoException { 
        return engine.deriveKeyWithLabel(peerPublic, label, algId, nonceOne, nonceTwo, entityInfoOne, entityInfoTwo);
    }

}

/*
 * Adds header signing and verification to a SecureMessageBase message by delegating to a
 * HeaderUtil built from the same owner and context. Verification feeds the message text to the
 * delegate, building the message first if the text is empty. Signing feeds in the headers and
 * body, then writes the delegate's output headers and text back into the message. config routes
 * each setting to the base class, the delegate, or both.
 */
package JalraTor;

import java.util.Vector;

public class SignatureVerifier extends SecureMessageBase {
    /**
     * Holds the signature key, data, list and signer id; the getters and setters here only forward
     * to it.
     */
    HeaderUtil delegate;

    public SignatureVerifier(Object owner, Object context) {
        super(owner, context);
        this.delegate = new HeaderUtil(owner, context);
    }

    public void setSignatureKey(Certificate3 certificate) {
        this.delegate.setSignatureKey(certificate);
    }

    public Certificate3 getSignatureKey() {
        return this.delegate.getSignatureKey();
    }

    public void setSignatureData(Certificate3 certificate) {
        this.delegate.setSignatureData(certificate);
    }

    public Certificate3 getSignatureData() {
        return this.delegate.getSignatureData();
    }

    public Vector getSignatureList() {
        return this.delegate.getSignatureList();
    }

    public void setSignerId(String signerId) {
        this.delegate.setSignerId(signerId);
    }

    public String getSignerId() {
        return this.delegate.getSignerId();
    }

    public boolean verifyPrimary() {
        try {
            String message = this.getMessageText();
            // An empty text means the message has not been built yet, so it is built before
            // verifying.
            if (message.length() == 0) {
                this.buildMessage();
                message = this.getMessageText();
            }

            this.delegate.setInput(message);
            return this.delegate.verifyPrimary();
        } catch (ProtocolException e) {
            this.reportError(e);
            return false;
        }
    }

    public boolean verifySecondary() {
        try {
            String message = this.getMessageText();
            if (message.length() == 0) {
                this.buildMessage();
                message = this.getMessageText();
            }

            this.delegate.setInput(message);
            return this.delegate.verifySecondary();
        } catch (ProtocolException e) {
            this.reportError(e);
            return false;
        }
    }

    /**
     * verifyAny is the same as verifySecondary, and verifyDefault the same as verifyPrimary.
     */
    public boolean verifyAny() {
        return this.verifySecondary();
    }

    public boolean verifyDefault() {
        return this.verifyPrimary();
    }

    public void applyPrimarySignature() throws ProtocolException {
        // Both headers and body must be given before signing; the signed headers and text then
        // replace the message's own.
        this.delegate.setInput(this.getMessageHeaders());
        this.delegate.setBody(this.getMessageText());
        this.delegate.applyPrimarySignature();
        this.setMessageHeaders(this.delegate.getOutputHeaders());
        this.setMessageText(this.delegate.getOutputText());
    }

    public void applySecondarySignature() throws ProtocolException {
        this.delegate.setInput(this.getMessageHeaders());
        this.delegate.setBody(this.getMessageText());
        this.delegate.applySecondarySignature();
        this.setMessageHeaders(this.delegate.getOutputHeaders());
        this.setMessageText(this.delegate.getOutputText());
    }

    public void applyTertiarySignature() throws ProtocolException {
        this.delegate.setInput(this.getMessageHeaders());
        this.delegate.setBody(this.getMessageText());
        this.delegate.applyTertiarySignature();
        this.setMessageHeaders(this.delegate.getOutputHeaders());
        this.setMessageText(this.delegate.getOutputText());
    }

    @Override
    protected String config(ConfigParam param) throws ProtocolException {
        // Setting either API flag goes to both the delegate and the base class, and the base
        // class's answer is returned.
        if (!param.isQuery() && (param.matches("UseCryptoAPI") || param.matches("UseInternalSecurityAPI"))) {
            this.delegate.applyConfig(param);
            return super.config(param);
        } else if (!param.matches("UseCryptoAPI") && !param.matches("UseInternalSecurityAPI") && !param.matches("UsePSS") && !param.matches("UseOAEP") && !param.matches("RequirePSS") && !param.matches("RequireOAEP") && !param.matches("OAEPRSAHashAlgorithm") && !param.matches("OAEPMGF1HashAlgorithm") && !param.matches("OAEPParams") && !param.matches("NormalizeMIC")) {
            return super.config(param);
        } else {
            return this.delegate.applyConfig(param);
        }
    }
}

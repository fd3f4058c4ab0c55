package JalraTor;

import java.util.Vector;

/**
 * Wraps a HeaderUtil delegate that does the signing and verifying; this class moves message text
 * and headers in and out of it.
 */
public class SignatureVerifier extends SecureMessageBase {
    HeaderUtil delegate;

    public SignatureVerifier(Object owner, Object context) {
        super(owner, context);
        this.delegate = new HeaderUtil(owner, context);
    }

    public void setSignatureKey(Certificate2 certificate) {
        this.delegate.setCertificate(certificate);
    }

    public Certificate2 getSignatureKey() {
        return this.delegate.getCertificate();
    }

    public void setSignatureData(Certificate2 certificate) {
        this.delegate.setSignerCertificate(certificate);
    }

    public Certificate2 getSignatureData() {
        return this.delegate.getSignerCertificate();
    }

    public Vector getSignatureList() {
        return this.delegate.getRecipientCertificates();
    }

    public void setSignerId(String signerId) {
        this.delegate.setAlias(signerId);
    }

    public String getSignerId() {
        return this.delegate.getAlias();
    }

    /**
     * An empty message text is built first, so verifying works on a message that was never
     * serialized.
     */
    public boolean verifyPrimary() {
        try {
            String message = this.getData();
            if (message.length() == 0) {
                this.loadData();
                message = this.getData();
            }

            this.delegate.setInput(message);
            return this.delegate.checkPrimary();
        } catch (ProtocolException e) {
            this.reportError(e);
            return false;
        }
    }

    public boolean verifySecondary() {
        try {
            String message = this.getData();
            if (message.length() == 0) {
                this.loadData();
                message = this.getData();
            }

            this.delegate.setInput(message);
            return this.delegate.checkSecondary();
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

    /**
     * Headers and body go in first; after signing, both are replaced by the delegate's output.
     */
    public void applyPrimarySignature() throws ProtocolException {
        this.delegate.setInput(this.getHeaders());
        this.delegate.setData(this.getData());
        this.delegate.sign();
        this.setHeaders(this.delegate.getOutputHeaders());
        this.setData(this.delegate.getOutputData());
    }

    public void applySecondarySignature() throws ProtocolException {
        this.delegate.setInput(this.getHeaders());
        this.delegate.setData(this.getData());
        this.delegate.verify();
        this.setHeaders(this.delegate.getOutputHeaders());
        this.setData(this.delegate.getOutputData());
    }

    public void applyTertiarySignature() throws ProtocolException {
        this.delegate.setInput(this.getHeaders());
        this.delegate.setData(this.getData());
        this.delegate.encrypt();
        this.setHeaders(this.delegate.getOutputHeaders());
        this.setData(this.delegate.getOutputData());
    }

    @Override
    protected String processConfig(PropertyReader param) throws ProtocolException {
        // Setting the crypto API options goes to both the delegate and the base class. Queries for
        // them, and all the listed PSS, OAEP and MIC options, go only to the delegate. Every other
        // name goes to the base.
        if (!param.isQuery() && (param.matches("UseCryptoAPI") || param.matches("UseInternalSecurityAPI"))) {
            this.delegate.handleProperty(param);
            return super.processConfig(param);
        } else if (!param.matches("UseCryptoAPI") && !param.matches("UseInternalSecurityAPI") && !param.matches("UsePSS") && !param.matches("UseOAEP") && !param.matches("RequirePSS") && !param.matches("RequireOAEP") && !param.matches("OAEPRSAHashAlgorithm") && !param.matches("OAEPMGF1HashAlgorithm") && !param.matches("OAEPParams") && !param.matches("NormalizeMIC")) {
            return super.processConfig(param);
        } else {
            return this.delegate.handleProperty(param);
        }
    }
}

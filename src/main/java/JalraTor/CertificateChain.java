package JalraTor;

import java.util.Vector;

/**
 * Container for multiple certificates parsed out of a single PKCS7 blob.
 */
class CertificateChain
{
    /**
     * Holds the certificates sorted by CertificateUtil; certificate wraps the first of them, or is
     * null when there are none.
     */
    public Vector certificates;
    public byte[] content;
    public CertificateWrapper certificate;
    
    public CertificateChain()
    {
        this.certificates = new Vector();
        // Starts as the shared empty array until a blob is parsed.
        this.content = SettingsBase.EMPTY_BYTES;
        this.certificate = null;
    }
    
    /**
     * Parses the PKCS7 blob and loads all certificates into the underlying
     * list.  Assumes ownership of blob bytes.
     * 
     * @param value PKCS7 blob
     */
    public void parseCertificates(byte[] value)
    {
        CmsContentInfo parser = new CmsContentInfo();
        parser.decode(value);
        
        // Only a PKCS7 message whose content is a SignedData is accepted; anything else
        // fails with code 271.
        if (!(parser.content.nextBlock instanceof SignedData)) { throw new ProtocolException(271, "Blob is not a correct PKCS7 structure."); }
        
        //create the set of certificates
        SignedData data = (SignedData)parser.content.nextBlock; 
        for (int i = 0; i < data.certificates.childCount(); i++)
        {
            // Certificates are appended, so parsing a second blob adds to those already present.
            this.certificates.add(data.certificates.childAt(i));
        }
        CertificateUtil.sortCertificates(this.certificates);
        
        // The array is stored without copying, so the caller must not modify it afterwards.
        this.content = value;
        
        this.certificate = null;
        if (this.certificates.size() != 0) { this.certificate = new CertificateWrapper((Certificate3)this.certificates.get(0)); }
    }
}

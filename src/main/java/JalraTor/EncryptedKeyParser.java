/*
 * Fills the public encryptedKey record from streamed XML element events. startElement sets a
 * boolean flag for each container element it tracks and reads Algorithm or URI attributes as
 * elements open. endElement clears those flags and takes element text as elements close. A value
 * is stored only when the flags for its expected ancestors are set, so elements with the same name
 * elsewhere are ignored. Elements are matched by local name alone, with namespaces not compared.
 */
package JalraTor;

class EncryptedKeyParser extends XmlDocument{

    /**
     * Result record; any field whose element never appears keeps its initial value.
     */
    public EncryptedKeyData encryptedKey = new EncryptedKeyData();

    //temporary flags used while parsing
    private boolean inEncryptedKey = false;
    private boolean inEncryptionMethod = false;
    private boolean inKeyInfo = false;
    private boolean inAgreementMethod = false;
    private boolean inKeyDerivation = false;
    private boolean inConcatKdf = false;
    private boolean inHkdf = false;
    private boolean inOriginatorKeyInfo = false;
    private boolean inKeyValue = false;
    private boolean inEcKeyValue = false;
    private boolean inRecipientKeyInfo = false;
    private boolean inX509Data = false;
    private boolean inX509IssuerSerial = false;

    public EncryptedKeyParser(Object key, Object fileSupport){
        super(key, fileSupport);
    }

    @Override
    public void endElement(String uri, String localName, String qName, boolean inCDATA){
        // Elements are matched by localName only; the namespace is not consulted.
        if (localName.equals("EncryptedKey")){ 
            inEncryptedKey = false;
        } else if (localName.equals("EncryptionMethod")){
            inEncryptionMethod = false;
        } else if (localName.equals("KeyInfo")){
            inKeyInfo = false;
        } else if (localName.equals("AgreementMethod")){
            inAgreementMethod = false;
        } else if (localName.equals("KeyDerivationMethod")){
            inKeyDerivation = false;
        } else if (localName.equals("ConcatKDFParams")){
            inConcatKdf = false;
        } else if (localName.equals("HKDFParams")){
            inHkdf = false;
        } else if (localName.equals("Salt")){
            // Salt, Info and KeyLength check only the HKDFParams flag, not the full ancestor path.
            if (inHkdf) encryptedKey.salt = getElementText();
        } else if (localName.equals("Info")){
            if (inHkdf) encryptedKey.info = getElementText();
        } else if (localName.equals("KeyLength")){
            // KeyLength text is converted with ByteUtil.parseInt.
            if (inHkdf) encryptedKey.keyLength = ByteUtil.parseInt(getElementText());
        } else if (localName.equals("OriginatorKeyInfo")){
            inOriginatorKeyInfo = false;
        } else if (localName.equals("KeyValue")){
            inKeyValue = false;
        } else if (localName.equals("ECKeyValue")){
            inEcKeyValue = false;
        } else if (localName.equals("PublicKey")){
            // The EC public key is recorded only under
            // EncryptedKey/KeyInfo/AgreementMethod/OriginatorKeyInfo/KeyValue/ECKeyValue.
            if (inEncryptedKey && inKeyInfo && inAgreementMethod && inOriginatorKeyInfo && inKeyValue && inEcKeyValue){
                encryptedKey.originatorPublicKey = getElementText();
            }
        } else if (localName.equals("DEREncodedKeyValue")){
            // DEREncodedKeyValue writes the same field as PublicKey, so whichever of the two
            // closes later wins.
            if (inEncryptedKey && inKeyInfo && inAgreementMethod && inOriginatorKeyInfo){
                encryptedKey.originatorPublicKey = getElementText();
            }
        } else if (localName.equals("RecipientKeyInfo")){
            inRecipientKeyInfo = false;
        } else if (localName.equals("X509Data")){
            inX509Data = false;
        } else if (localName.equals("X509IssuerSerial")){
            inX509IssuerSerial = false;
        } else if (localName.equals("X509IssuerName")){
            // The issuer name and serial number are taken only inside
            // RecipientKeyInfo/X509Data/X509IssuerSerial within the agreement method.
            if (inEncryptedKey && inKeyInfo && inAgreementMethod && inRecipientKeyInfo && inX509Data && inX509IssuerSerial){
                encryptedKey.issuerName = getElementText();
            }
        } else if (localName.equals("X509SerialNumber")){
            if (inEncryptedKey && inKeyInfo && inAgreementMethod && inRecipientKeyInfo && inX509Data && inX509IssuerSerial){
                encryptedKey.serialNumber = getElementText();
            }
        }
    }

    @Override
    public void startElement(String namespace, String localName, String qName, boolean fromEntity){
        // Attribute values are read here, as each element opens; text values are read in
        // endElement, after the element's content has been seen.
        if (localName.equals("EncryptedKey")){ 
            inEncryptedKey = true;
        } else if (localName.equals("EncryptionMethod")){
            inEncryptionMethod = true;
            if (inEncryptedKey){
                // Records the Algorithm of any EncryptionMethod inside EncryptedKey, whatever its
                // other ancestors.
                encryptedKey.encryptionAlgorithm = getAttribute("Algorithm");
            }
        } else if (localName.equals("KeyInfo")){
            inKeyInfo = true;
        } else if (localName.equals("AgreementMethod")){
            inAgreementMethod = true;
            if (inEncryptedKey && inKeyInfo){
                encryptedKey.agreementAlgorithm = getAttribute("Algorithm");
            }
        } else if (localName.equals("KeyDerivationMethod")){
            inKeyDerivation = true;
            if (inEncryptedKey && inKeyInfo && inAgreementMethod){
                // The derivation algorithm is kept only when the element sits inside
                // EncryptedKey/KeyInfo/AgreementMethod.
                encryptedKey.keyDerivationAlgorithm = getAttribute("Algorithm");
            }
        } else if (localName.equals("ConcatKDFParams")){
            inConcatKdf = true;
        } else if (localName.equals("HKDFParams")){
            inHkdf = true;
        } else if (localName.equals("PRF")){
            // PRF is read only inside HKDFParams.
            if (inHkdf){
                encryptedKey.prfAlgorithm = getAttribute("Algorithm");
            }
        } else if (localName.equals("DigestMethod")){
            // DigestMethod counts only inside ConcatKDFParams on the full agreement path; a
            // DigestMethod elsewhere leaves digestAlgorithm unchanged.
            if (inEncryptedKey && inKeyInfo && inAgreementMethod && inKeyDerivation && inConcatKdf){
                encryptedKey.digestAlgorithm = getAttribute("Algorithm");
            }
        } else if (localName.equals("OriginatorKeyInfo")){
            inOriginatorKeyInfo = true;
        } else if (localName.equals("KeyValue")){
            inKeyValue = true;
        } else if (localName.equals("ECKeyValue")){
            inEcKeyValue = true;
        } else if (localName.equals("NamedCurve")){
            // The curve is identified by the NamedCurve URI attribute, not by element text.
            if (inEncryptedKey && inKeyInfo && inAgreementMethod && inOriginatorKeyInfo && inKeyValue && inEcKeyValue){
                encryptedKey.namedCurve = getAttribute("URI");
            }
        } else if (localName.equals("RecipientKeyInfo")){
            inRecipientKeyInfo = true;
        } else if (localName.equals("X509Data")){
            inX509Data = true;
        } else if (localName.equals("X509IssuerSerial")){
            inX509IssuerSerial = true;
        }
    }
}

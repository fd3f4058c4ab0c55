package JalraTor;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * X.509 helpers over the platform's certificate factory.
 */
class CertificateUtil2 {

    /**
     * Parses one DER or PEM encoded X.509 certificate.
     */
    public static X509Certificate parseCertificate(byte[] encoded) {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(encoded));
        } catch (CertificateException ex) {
            throw new ProtocolException(ex);
        }
    }

    /**
     * True when the signature of certificate verifies with the public key of issuer.
     */
    public static boolean isSignedBy(byte[] certificate, byte[] issuer) {
        X509Certificate signed = parseCertificate(certificate);
        X509Certificate signer = parseCertificate(issuer);
        try {
            signed.verify(signer.getPublicKey());
            return true;
        } catch (GeneralSecurityException ex) {
            return false;
        }
    }

    /**
     * The public key of the certificate: an AsymmetricKey for an EC, EdDSA or XDH key, a CryptoKey
     * (modulus and exponent) for an RSA one.
     */
    public static Object extractKey(Certificate3 certificate) throws CryptoException {
        if (certificate.certificate.encodedBytes == null)
            throw new CryptoException("The certificate holds no encoded bytes.");
        java.security.PublicKey publicKey = parseCertificate(certificate.certificate.encodedBytes).getPublicKey();
        if (publicKey instanceof java.security.interfaces.RSAPublicKey) {
            java.security.interfaces.RSAPublicKey rsa = (java.security.interfaces.RSAPublicKey) publicKey;
            CryptoKey key = new CryptoKey();
            key.modulus = CryptoUtils.toByteArray(rsa.getModulus());
            key.publicExponent = CryptoUtils.toByteArray(rsa.getPublicExponent());
            return key;
        }
        org.bouncycastle.asn1.x509.SubjectPublicKeyInfo info =
            org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
        org.bouncycastle.asn1.ASN1ObjectIdentifier algorithm = info.getAlgorithm().getAlgorithm();
        String curveName;
        if (algorithm.equals(org.bouncycastle.asn1.x9.X9ObjectIdentifiers.id_ecPublicKey))
            curveName = org.bouncycastle.asn1.x9.ECNamedCurveTable.getName(
                org.bouncycastle.asn1.ASN1ObjectIdentifier.getInstance(info.getAlgorithm().getParameters()));
        else if (algorithm.equals(org.bouncycastle.asn1.edec.EdECObjectIdentifiers.id_Ed25519))
            curveName = "Ed25519";
        else if (algorithm.equals(org.bouncycastle.asn1.edec.EdECObjectIdentifiers.id_Ed448))
            curveName = "Ed448";
        else if (algorithm.equals(org.bouncycastle.asn1.edec.EdECObjectIdentifiers.id_X25519))
            curveName = "X25519";
        else if (algorithm.equals(org.bouncycastle.asn1.edec.EdECObjectIdentifiers.id_X448))
            curveName = "X448";
        else
            throw new CryptoException("Unsupported certificate key algorithm: " + algorithm.getId() + ".");
        AsymmetricKey key = new AsymmetricKey();
        key.curveId = AsymmetricKey.getAlgorithmCode(curveName);
        if (key.curveId < 0)
            throw new CryptoException("Unsupported certificate key curve: " + curveName + ".");
        key.decodePublicKey(info.getPublicKeyData().getBytes());
        return key;
    }
}

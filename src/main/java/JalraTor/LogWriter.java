package JalraTor;

import java.util.Vector;

/**
 * Certificates read from a key store with the ids of their keys, one id per certificate; certificate
 * and key are the pair picked from them.
 */
class LogWriter
{
    public Vector certificates = new Vector();
    public Vector keyIds = new Vector();
    public CertificateWrapper certificate;
    public KeyEncoding key;
}

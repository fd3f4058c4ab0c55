/*
 * Plain data holder for a cert ID, a status, revocation time and reason, update times and
 * extensions.
 */
package JalraTor;

class OcspSingleResponse
{
    OcspCertId certId;
    int certStatus;
    String revocationTime;
    int revocationReason;
    String thisUpdate;
    String nextUpdate;
    CertificateExtensions singleExtensions;
}

package JalraTor;

/**
Receives certificates, texts, messages and errors.
*/
public interface CertificateSink    
  {
  /**
  Called when informational text has been received.
  */  
  public void handleText( String text );
  
  /**
  Called with an error code and its details.
  */
  public void handleCode( int errorCode, String errorDetails );

  /**
  Called when a message (often an error message) has been received.
  */
  public void handleMessage( int remoteFlag, String msgType, String msgValue );

  /**
  Called when a message has been received together with additional error details.
  */
  public void handleErrorDetails( String name, int dominantValue, String message, int mask );  
  
  /**
  Called to pass on a certificate.
  
  @param X509Cert - the certificate bytes.
  @param X509IssName - the X509 issuer name.
  @param X509SerialNumber - the serial number of the certificate.
  @param ContentId - the name of the p7b file holding the certificate.
  @param certUsage - what the certificate may be used for.  
  */
  public void handleCertificate( byte[] X509Cert, String X509IssName, String X509SerialNumber, String ContentId, int certUsage, int callCount );
  
  /**
  Called to pass on a certificate with an additional flag.
  */
  public void handleCertificateWithFlag( byte[] X509Cert, String X509IssName, String X509SerialNumber, String ContentId, boolean responseAccessYN );
  }

package JalraTor;

import java.io.FileOutputStream;
import java.math.BigInteger;

/**
 * Builds and parses the TrustRequest and TrustResponse elements of a certificate exchange.
 */
public class CertTrustMessage extends ElementBase
  {
  private TextBuffer issuerName = new TextBuffer();
  private TextBuffer serialNumber = new TextBuffer();
  private byte[] certificate = new byte[ 0 ];
  private TextBuffer contentId = new TextBuffer();
  private TextBuffer respondByDate = new TextBuffer();
  private TextBuffer responseUrl = new TextBuffer();
  private int certUsage = 0x0f;  // any combination of the usage flags 1, 2, 4 and 8.
  private int certStatus = 0;  // 0 = none, 1 = accepted, 2 = rejected.
  private TextBuffer reasonForRejection = new TextBuffer();

  // Store holding the certificate.
  private int storeType = 0;
  /**
   * Default store name; it is replaced by the certificate bytes when loadCertificate runs.
   */
  private byte[] store = StringUtils3.toBytes( "MY" );
  private String password = "";  // Password protecting the store.
  private String alias = "";
  
  /**
   * Same as CertTrustMessage( true ), so a new message always starts with a generated content id
   * ending in ".p7b".
   */
  public CertTrustMessage()
    {
    this( true );
    }
    
  /**
  CertTrustMessage() constructor.
  
  @param initWithCurrentLineInfo  If true, sets a default content id ending in ".p7b".
  */  
  public CertTrustMessage( boolean initWithCurrentLineInfo )
    {
    if ( initWithCurrentLineInfo )
      {
      contentId.setString( UniqueIdGenerator.randomId() + ".p7b" );
      }
    }
    
  /** Gets the issuer of the cert.  @return the issuer of the cert. */
  public String getIssuerName() { return issuerName.getString(); }

  /** Gets the serial number of the cert.  @return the serial number of the cert. */
  public String getSerialNumber() { return serialNumber.getString(); }
  
  /** Gets the cert bytes. @return the cert bytes. 
  @see #loadCertificate( byte[], String ). */
  public byte[] getCertificate() { return certificate; }
  
  /** Gets the ID of the p7b file containing the cert.  @return the ID of the p7b file containing the cert. */
  public String getContentId() { return contentId.getString(); }
  
  /** Gets the latest allowable date to respond to the cert.  @return the latest allowable date to respond to the cert. */
  public String getRespondByDate() { return respondByDate.getString(); }
  
  /** Gets the URL where the cert trust response can be sent.  @return the URL where the cert trust response can be sent. */
  public String getResponseUrl() { return responseUrl.getString(); }
  
  /** Gets the reason the cert was rejected.  @return the reason the cert was rejected. */
  public String getReasonForRejection() { return reasonForRejection.getString(); }
  
  /** Gets the usage of the cert (any combination of the flags 1, 2, 4 and 8).  @return the usage of the cert. */
  public int getCertUsage() { return certUsage; }
  
  /** Gets the status of the cert (0 = none, 1 = accepted, 2 = rejected).  @return the status of the cert. */
  public int getCertStatus() { return certStatus; }
  
  /** Returns true if the cert status is accepted.  @return true if cert accepted. */
  public boolean isAccepted() { return getCertStatus() == 1; }
  
  /**
   * Store settings read by Certificate2; loadCertificate overwrites all four.
   */
  public int getStoreType() { return storeType; }
  public byte[] getStore() { return store; }
  public String getPassword() { return password; }
  public String getAlias() { return alias; }
  
  /** Sets the issuer of the cert. @param issuerName - the issuer of the cert. */
  public void setIssuerName( String issuerName ) { this.issuerName.setString( issuerName ); }

  /** Sets the serial number of the cert. @param serialNumber - the serial number of the cert. */  
  public void setSerialNumber( String serialNumber ) { this.serialNumber.setString( serialNumber ); }
  
  /** Sets the ID of the p7b file containing the cert. @param contentId - the ID of the p7b file containing the cert. */  
  public void setContentId( String contentId ) { this.contentId.setString( contentId ); }
  
  /** Sets the latest allowable date to respond to the cert. @param respondByDate - the latest allowable date to respond to the cert. */
  public void setRespondByDate( String respondByDate ) { this.respondByDate.setString( respondByDate ); }
  
  /** Sets the URL where trust responses can go. @param responseUrl - the URL where trust responses can go. */
  public void setResponseUrl( String responseUrl ) { this.responseUrl.setString( responseUrl ); }
  
  /** Sets the reason for rejection of the cert. @param reasonForRejection - the reason for rejection of the cert. */
  public void setReasonForRejection( String reasonForRejection ) { this.reasonForRejection.setString( reasonForRejection ); }

  public void setPassword( String password ) { this.password = password; }
  public void setAlias( String alias ) { this.alias = alias; }
  
  /**
   * true sets status 1 (accepted) and false sets 2 (rejected); there is no way back to 0 here, use
   * setCertStatus( 0 ).
   */
  public void setAccepted( boolean accepted )
    {
    if ( accepted )
      {
      setCertStatus( 1 );
      }
    else
      {
      setCertStatus( 2 );
      }
    }
  
  /** Sets the cert status (0 = none, 1 = accepted, 2 = rejected).  @param certStatus - the cert status. */  
  public void setCertStatus( int certStatus )
    {
    this.certStatus = certStatus;
    }
    
  /**
  Sets the storeType and store that hold the certificate.
  */  
  public void setStoreType( int v ) { storeType = v; }
  public void setStore( byte[] v ) { store = v; }
  
  /** Sets the cert usage (any combination of the flags 1, 2, 4 and 8). @param certUsage - the cert usage. */
  public void setCertUsage( int certUsage ) { this.certUsage = certUsage; }

  //supply the P7B certificate store and select the certificate matching
  //the configured serial number and issuer name.
  public void loadCertificate( byte[] certificate, String specificFilePath ) throws ProtocolException
    {
    // The P7B bytes are kept as the certificate and are also used as the store, with store type 12
    // and alias "*" standing for every certificate in it.
    this.certificate = certificate;
    this.alias = "*";
    this.store = this.certificate;
    this.storeType = 12;
    this.password = "";
    Certificate2[] certs = new Certificate2( this.storeType, this.store, this.password, this.alias ).getStoreCertificates();
    int matchFound = 0;
    String allNames = "";
    for ( int i = 0; i < certs.length; i++ )
      {
      // Serials from the store come as hex but the configured serial is decimal, so they are
      // converted before comparing.
      String serialNumFound = hexToDecimal( certs[ i ].getSerialNumberHex() );
      String issuerNameFound = certs[ i ].getIssuer();
      // Collected for every certificate visited, so the error below can list what the P7B held up
      // to the point of failure.
      allNames += " Cert " + i + " (Serial=\"" + serialNumFound + "\" Issuer=\"" + issuerNameFound + "\").";
      if ( serialsMatch( serialNumFound, this.getSerialNumber() ) )
        {
        if ( issuerMatches( issuerNameFound, this.getIssuerName() ) )
          {
          //write the found cert out and use that file as the store
          matchFound = 1;
          // The subject of the matching certificate becomes the alias, so the second Certificate2
          // exports only that one certificate.
          this.alias = certs[ i ].getSubject();
          Certificate2 certFound = new Certificate2( this.storeType, this.store, this.password, this.alias );
          byte[] certRecvFound = certFound.exportBytes();
          // If the write fails, the store stays the P7B bytes with the subject as alias;
          // matchFound is still 1, so no exception is thrown.
          if ( this.writeFile( specificFilePath, certRecvFound ) )
            {
            //write file ok
            this.storeType = 8;
            this.store = StringUtils3.toBytes( specificFilePath );
            this.alias = "*";
            }
          // Only the first certificate whose serial and issuer match is used.
          break;
          }
        }
      }
    //throw exception if suitable matching cert not available in P7B file
    if ( matchFound == 0 )
      {
      String errText = "CEM Error: Cannot find the certificate (Serial=\"" + this.getSerialNumber() + "\" Issuer=\"" + this.getIssuerName() + "\")";
      errText += " in P7B file. P7B contains certificates: " + allNames;
      ProtocolException pe = new ProtocolException( 508, errText );
      throw pe;
      }
    }

  /** Builds the xml of a TrustRequest from the various variables loaded into this object.
  @return the TrustRequest XML. */
  public String buildTrustRequest( boolean normalizeIssuerName )
    throws ProtocolException
    {
    // Runs first because it fills issuerName and serialNumber from the store, overwriting any
    // values set before, and generates a content id if there is none.
    loadCertificateInfo( normalizeIssuerName );
    StringBuffer result = new StringBuffer();    
    result.append( "  <TrustRequest>\r\n" );
    result.append( buildCertUsageXml() );
    // Values are inserted as they are, with no XML escaping.
    result.append( "    <RespondByDate>" + respondByDate.getString() + "</RespondByDate>\r\n" );
    result.append( "    <ResponseURL>" + responseUrl.getString() + "</ResponseURL>\r\n" );
    result.append( "    <EndEntity>\r\n" );
    result.append( "      <CertificateIdentifier>\r\n" );
    result.append( "        <ds:X509IssuerName>" + issuerName.getString() + "</ds:X509IssuerName>\r\n" );
    result.append( "        <ds:X509SerialNumber>" + serialNumber.getString() + "</ds:X509SerialNumber>\r\n" );
    result.append( "      </CertificateIdentifier>\r\n" );
    result.append( "      <CertificateContentID>\r\n" );
    result.append( "        " + contentId.getString() + "\r\n" );
    result.append( "      </CertificateContentID>\r\n" );
    result.append( "    </EndEntity>\r\n" );
    result.append( "  </TrustRequest>\r\n" );
    return result.toString();
    }
    
  /** Builds the xml of a TrustResponse from the variables.
  @return the TrustResponse XML. */
  public String buildTrustResponse( boolean normalizeIssuerName )
    throws ProtocolException
    {
    StringBuffer result = new StringBuffer();
    // Unlike the request, this only fills the issuer and serial when they are empty, so values set
    // or parsed earlier are kept.
    loadResponseCertificateInfo( normalizeIssuerName );
    result.append( "  <TrustResponse>\r\n" );
    result.append( buildCertStatusXml() );
    result.append( "    <CertificateReference>\r\n" );
    result.append( "      <ds:X509IssuerName>" + issuerName.getString() + "</ds:X509IssuerName>\r\n" );
    result.append( "      <ds:X509SerialNumber>" + serialNumber.getString() + "</ds:X509SerialNumber>\r\n" );
    result.append( "    </CertificateReference>\r\n" );
    result.append( "  </TrustResponse>\r\n" );
    return result.toString();
    }
    
  /** Parses the xml of a TrustRequest, placing the data into the various variables.
  @param xml - the TrustRequest XML to parse. */
  public void parseTrustRequest( String xml )
    {
    // Lenient parsing; elements that are missing leave the matching fields as they were, except
    // CertUsage, which is reset to 0.
    XmlResponseParser parser = new XmlResponseParser( null, new Object() );
    parser.setLenient( true );
    parser.loadString( xml );
    readCertUsage( parser );
    parser.readValue( "/TrustRequest/RespondByDate", respondByDate );
    parser.readValue( "/TrustRequest/ResponseURL", responseUrl );
    parser.readValue( "/TrustRequest/EndEntity/CertificateIdentifier/X509IssuerName", issuerName );
    parser.readValue( "/TrustRequest/EndEntity/CertificateIdentifier/X509SerialNumber", serialNumber );
    parser.readValue( "/TrustRequest/EndEntity/CertificateContentID", contentId );
    }
  
  /** Parses the xml of a TrustResponse, placing the data into the various variables.
  @param xml - the TrustResponse XML to parse. */
  public void parseTrustResponse( String xml )
    {
    XmlResponseParser parser = new XmlResponseParser( null, new Object() );
    parser.setLenient( true );
    parser.loadString( xml );
    // The status is reset to 0 before reading, so a missing or unknown CertStatus gives 0.
    readCertStatus( parser );
    parser.readValue( "/TrustResponse/CertificateReference/X509IssuerName", issuerName );
    parser.readValue( "/TrustResponse/CertificateReference/X509SerialNumber", serialNumber );
    parser.readValue( "/TrustResponse/ReasonForRejection", reasonForRejection );
    }
    
//INSTANCE PRIVATE METHODS:

  /**
  Builds the list of CertUsage values from this.certUsage value.
  */
  private String buildCertUsageXml()
    {
    StringBuffer result = new StringBuffer();
    // Each flag adds one CertUsage element, in the order 1, 2, 4, 8; the default 0x0f writes all
    // four.
    if ( ( certUsage & 1 ) == 1 )
      {
      result.append( "    <CertUsage>tlsClient</CertUsage>\r\n" );
      }
    if ( ( certUsage & 2 ) == 2 )
      {
      result.append( "    <CertUsage>tlsServer</CertUsage>\r\n" );
      }
    if ( ( certUsage & 4 ) == 4 )
      {
      result.append( "    <CertUsage>keyEncipherment</CertUsage>\r\n" );
      }
    if ( ( certUsage & 8 ) == 8 )
      {
      result.append( "    <CertUsage>digitalSignature</CertUsage>\r\n" );
      }
    return result.toString();  
    }
    
  /**
  Builds the xml for CertStatus and ReasonForRejection values based on this.certStatus and this.reasonForRejection variables.
  */  
  private String buildCertStatusXml()
    {
    StringBuffer result = new StringBuffer();
    // Any status other than 0, 1 or 2 produces no CertStatus element at all.
    if ( certStatus == 0 )
      {
      result.append( "    <CertStatus></CertStatus>\r\n" );
      }
    if ( certStatus == 1 )
      {
      result.append( "    <CertStatus>Accepted</CertStatus>\r\n" );
      }
    if ( certStatus == 2 )
      {
      result.append( "    <CertStatus>Rejected</CertStatus>\r\n" );
      // ReasonForRejection is written only for a rejected status, and only when it is not empty.
      if ( reasonForRejection.length() > 0 )
        {
        result.append( "    <ReasonForRejection>" + reasonForRejection.getString() + "</ReasonForRejection>\r\n" );
        }
      }
    return result.toString();  
    }
    
  //read xml and build CertUsage expression
  private void readCertUsage( XmlResponseParser parser )
    {
    String baseXpath = "/TrustRequest";
    // Starts from 0, so a request with no CertUsage elements, or only unknown ones, yields usage 0
    // and not the 0x0f default.
    certUsage = 0;
    if ( parser.hasXPath( baseXpath ) )
      {
      parser.setXPath( baseXpath );
      int count = parser.getChildCount();
      for ( int i = 0; i < count; i++ )
        {
        XmlElement element = (XmlElement) parser.getChildren().get( i );
        String elementPath = element.getName();
        // Both element names and values are compared case-insensitively; unknown values are
        // ignored.
        if ( elementPath.equalsIgnoreCase( "CertUsage" ) )
          {
          String certUsageText = element.getInnerText();
          if ( certUsageText.equalsIgnoreCase( "tlsClient" ) )
            {
            certUsage = certUsage | 1;
            }
          else if ( certUsageText.equalsIgnoreCase( "tlsServer" ) )
            {
            certUsage = certUsage | 2;
            }
          else if ( certUsageText.equalsIgnoreCase( "keyEncipherment" ) )
            {
            certUsage = certUsage | 4;
            }
          else if ( certUsageText.equalsIgnoreCase( "digitalSignature" ) )
            {
            certUsage = certUsage | 8;
            }
          }
        }
      }
    }
  
  //read xml into certStatus variables
  private void readCertStatus( XmlResponseParser parser )
    {
    TextBuffer certStatusStr = new TextBuffer();
    parser.readValue( "/TrustResponse/CertStatus", certStatusStr );
    certStatus = 0;
    if ( certStatusStr.matches( "Accepted" ) )
      {
      certStatus = 1;
      }
    else if ( certStatusStr.matches( "Rejected" ) )
      {
      certStatus = 2;
      }
    }
    
  /**
  Uses storeType, store, password and alias to make a Certificate2
  object used to read the issuerName and serialNumber and make a decimal serialNumber to place in XML.
  */  
  private void loadCertificateInfo( boolean normalizeIssuerName )
    throws ProtocolException
    {
    try
      {
      Certificate2 certificate2 = new Certificate2( storeType, store, password, alias );
      // Any failure in reading the store, including a missing certificate, is rethrown as
      // ProtocolException 508.
      certificate = certificate2.getEncoded();
      issuerName.setString( normalizeIssuerName ? normalizeDn( certificate2.getIssuer() ) : certificate2.getIssuer() );
      serialNumber.setString( hexToDecimal( certificate2.getSerialNumberHex() ) );
      }
    catch ( Exception e )
      {
      throw new ProtocolException( 508, "Failed to initialize certificate information: " + ProtocolException.messageOf( e ) );
      }
    
    // A generated id here has no ".p7b" suffix, unlike the one from the constructor.
    if ( contentId.length() == 0 )
      {
      contentId.setString( UniqueIdGenerator.randomId() );
      }
    }
    
  //fills in the issuer name and serial number for the TrustResponse where they are not set yet.
  private void loadResponseCertificateInfo( boolean normalizeIssuerName )
    throws ProtocolException
    {
    try
      {
      Certificate2 certificate2 = null;
      // The store is opened only when a field is missing, and at most once, even when both are
      // missing.
      if ( issuerName.length() == 0 )
        {
        certificate2 = new Certificate2( storeType, store, password, alias );
        issuerName.setString( normalizeIssuerName ? normalizeDn( certificate2.getIssuer() ) : certificate2.getIssuer() );
        }
      if ( serialNumber.length() == 0 )
        {
        if ( certificate2 == null )
          {
          certificate2 = new Certificate2( storeType, store, password, alias );
          }
        serialNumber.setString( hexToDecimal( certificate2.getSerialNumberHex() ) );
        }
      }
    catch ( Exception e )
      {
      throw new ProtocolException( 508, "Failed to initialize certificate information: " + ProtocolException.messageOf( e ) );
      }
    
    if ( contentId.length() == 0 )
      {
      contentId.setString( UniqueIdGenerator.randomId() );
      }
    }
    
  //replaces the short attribute names E, S and T with EMAIL, ST and TITLE.
  private String normalizeDn( String dn )
    {
    // Pairs that are not exactly "name=value" are dropped from the result, but their comma is
    // still written. For example "CN=a,E=x@y" becomes "CN=a,EMAIL=x@y".
    String[] nvps = StringUtils3.split( dn, true, ",", false );
    StringBuffer result = new StringBuffer();
    for ( int i = 0; i < nvps.length; i++ )
      {
      if ( i > 0 )
        {
        result.append( "," );
        }
      String[] parts = StringUtils3.split( nvps[ i ], true, "=", false );
      //check for name-value pairs
      if ( parts.length == 2 )
        {
        String name = parts[ 0 ].trim().toUpperCase();
        if ( name.equals( "E" ) )
          {
          result.append( "EMAIL" );
          }
        else if ( name.equals( "S" ) )
          {
          result.append( "ST" );
          }
        else if ( name.equals( "T" ) )
          {
          result.append( "TITLE" );
          }
        else
          {
          //use what they provided...
          result.append( parts[ 0 ] ); 
          }
        result.append( "=" );
        result.append( parts[ 1 ] );
        }
      }
    return result.toString();
    }
    
  /**
   * Turns a hex serial into a decimal string. Below 16 characters the value is parsed directly;
   * longer ones go through BigInteger so they cannot overflow. For example "0A" gives "10".
   */
  public static String hexToDecimal( String hexStrLowEndian )
    throws ProtocolException
    {
    String hexStr = hexStrLowEndian;
    try
      {
      //short values are converted directly
      if ( hexStrLowEndian.length() < 16 )
        {
        return "" + StringUtils3.parseHex( hexStrLowEndian );
        }
      
      //if odd number of chars, pad with 0
      if ( hexStr.length() % 2 != 0 )
        {
        // Padded so the loop can always take two characters at a time; "ABC" becomes "0ABC".
        hexStr = '0' + hexStr;
        }
      ByteQueue bytesBigEnd = new ByteQueue();
      byte[] oneQ = new byte[ 1 ];
      //collect the bytes from the end of the string, two hex chars at a time
      while( hexStr.length() > 0 )
        {
        //pick off the last 2 chars
        String hexQ = hexStr.substring( hexStr.length() - 2, hexStr.length() );
        //remove the last 2 chars
        hexStr = hexStr.substring( 0, hexStr.length() - 2 );
        oneQ[ 0 ] = (byte) (int) StringUtils3.parseHex( hexQ );
        bytesBigEnd.append( oneQ );
        }
      //bytes are in reverse order; a leading zero byte keeps the big integer positive
      byte[] bytesReverse = new byte[ bytesBigEnd.size() + 1 ];
      // A leading zero byte keeps BigInteger from reading a high first byte as negative, so
      // "FF..." stays positive.
      bytesReverse[ 0 ] = 0;
      int j = bytesBigEnd.size() - 1;
      for ( int i = 1; i < bytesReverse.length; i++ )
        {
        //insert from last element in the reverse order
        bytesReverse[ i ] = bytesBigEnd.byteAt( j-- );
        }
      BigInteger bigValue = new BigInteger( bytesReverse );
      return bigValue.toString();
      }
    catch ( Exception e )
      {
      throw new ProtocolException( 508, "Failed to convert hex string to decimal string (hex=" + hexStr + ")." );
      }
    }
    
  /**
   * Compares two decimal serials after trimming, ignoring leading zeros and case; "0123" matches
   * "123".
   */
  private boolean serialsMatch( String serialNumFound, String serialNum )
    {
    boolean same = true;
    String serialNumFoundNormalized = serialNumFound.trim();
    String serialNumNormalized = serialNum.trim();
    //pad the shorter of the two with leading zeros
    while ( serialNumFoundNormalized.length() < serialNumNormalized.length() )
      {
      serialNumFoundNormalized = '0' + serialNumFoundNormalized;
      }
    while ( serialNumNormalized.length() < serialNumFoundNormalized.length() )
      {
      serialNumNormalized = '0' + serialNumNormalized;
      }
    //now serial strings should be normalized and ready to compare
    if ( !serialNumFoundNormalized.equalsIgnoreCase( serialNumNormalized ) )
      {
      same = false;
      }
    return same;
    }
        
  /**
  Returns true if the issuer names hold the same name-value pairs.
  */
  private boolean issuerMatches( String issuerNameFound, String issuerName )
    {
    String[] nvpsFound = StringUtils3.split( issuerNameFound, true, ",", false );
    String[] nvps = StringUtils3.split( issuerName, true, ",", false );
    //if size of arrays are different, then they are not the same
    if ( nvpsFound.length != nvps.length )
      {
      return false;
      }
    String[] nameFound = new String[ nvpsFound.length ];
    String[] valFound = new String[ nvpsFound.length ];
    String[] name = new String[ nvps.length ];  
    String[] val = new String[ nvps.length ];
    for ( int i = 0; i < nvpsFound.length; i++ )
      {
      // A pair without "=" gives a one-element array, and reading parts[ 1 ] throws
      // ArrayIndexOutOfBoundsException.
      String[] parts = StringUtils3.split( nvpsFound[ i ], true, "=", false );
      nameFound[ i ] = parts[ 0 ];
      valFound[ i ] = parts[ 1 ];
      }
    for ( int i = 0; i < nvps.length; i++ )
      {
      String[] parts = StringUtils3.split( nvps[ i ], true, "=", false );
      name[ i ] = parts[ 0 ];
      val[ i ] = parts[ 1 ];
      }
    //every found pair must match one of the expected pairs
    for ( int i = 0; i < nvpsFound.length; i++ )
      {
      boolean match = false;
      for ( int j = 0; j < nvps.length; j++ )
        {
        if ( valFound[ i ].equals( val[ j ] ) )
          {
          if ( nvNamesMatch( nameFound[ i ], name[ j ] ) )
            {
            match = true;
            break;
            }
          }
        }
      if ( match == false )
        {
        return false;
        }
      }
    return true;
    }
    
  /**
   * Name comparison ignores case and treats each short form as equal to its long form, in either
   * direction.
   */
  private static boolean nvNamesMatch( String nameFound, String name )
    {
    String nameFoundUpper = nameFound.toUpperCase();
    String nameUpper = name.toUpperCase();
    if ( nameFoundUpper.equals( nameUpper ) )
      {
      return true;
      }
    else if ( nameFoundUpper.equals( "EMAIL" ) && nameUpper.equals( "E" ) )
      {
      return true;
      }
    else if ( nameFoundUpper.equals( "E" ) && nameUpper.equals( "EMAIL" ) )
      {
      return true;
      }
    else if ( nameFoundUpper.equals( "S" ) && nameUpper.equals( "ST" ) )
      {
      return true;
      }
    else if ( nameFoundUpper.equals( "ST" ) && nameUpper.equals( "S" ) )
      {
      return true;
      }
    else if ( nameFoundUpper.equals( "T" ) && nameUpper.equals( "TITLE" ) )
      {
      return true;
      }
    else if ( nameFoundUpper.equals( "TITLE" ) && nameUpper.equals( "T" ) )
      {
      return true;
      }
    else
      {
      return false;
      }
    }
  
  /**
   * Returns false instead of throwing, and makes a best-effort close of the stream on failure.
   */
  private boolean writeFile( String pathFileName, byte[] fileContents )
    {
    FileOutputStream outStr = null;
    try
      {
      outStr = new FileOutputStream( pathFileName );
      outStr.write( fileContents );
      outStr.flush();
      outStr.close(); outStr = null;
      return true;
      }
    catch( Exception e )
      {
      if ( outStr != null )
        {
        try
          {
          outStr.close();
          }
        catch ( Exception e1 )
          {
          }
        }
      return false;
      }
    }
  
  /**
  Return true if a certificate is found at storeType, store, password, alias.
  @see #loadCertificate( byte[], String )
  */  
  public boolean hasCertificate()
    {
    try
      {
      Certificate2 certificate2 = new Certificate2( storeType, store, password, alias );
      byte[] bytes = certificate2.getEncoded();
      return ( bytes.length > 0 );
      }
    catch ( Exception e )
      {
      //return false
      }
    return false;
    }
  
  /**
  Return true if hasCertificate() or both issuerName and serialNumber have length.
  @see #hasCertificate()
  */  
  public boolean isConfigured()
    {
    if ( hasCertificate() )
      return true;
    else
      return ( ( issuerName.length() > 0 ) && ( serialNumber.length() > 0 ) );
    }
  
  @Override
  public Object clone()
    throws CloneNotSupportedException
    {
    try
      {
      // The default constructor generates a content id, but it is overwritten by the copy below.
      // The store bytes are copied, not shared.
      CertTrustMessage result = new CertTrustMessage();
      result.issuerName.setString( issuerName.getString() );
      result.serialNumber.setString( this.serialNumber.getString() );
      result.contentId.setString( contentId.getString() );
      result.respondByDate.setString( respondByDate.getString() );
      result.responseUrl.setString( responseUrl.getString() );
      result.reasonForRejection.setString( reasonForRejection.getString() );
      result.certUsage = certUsage;
      result.certStatus = certStatus;
      result.storeType = storeType; 
      result.store = StringUtils3.copyOfRange( store, 0, store.length );
      result.password = password;
      result.alias = alias;
      return result;
      }
    catch ( Exception e )
      {
      //fall back to the inherited clone
      return super.clone();
      }
    }
  }

package JalraTor;

/**
 * A DER SEQUENCE made of a header element followed by a body element.
 */
class CmsEncryptedData
  extends BerElement 
    {
    DerVersion headerElement = new DerVersion();
    EncryptedContentInfo bodyElement = new EncryptedContentInfo();
    
    public CmsEncryptedData()
      {
      super();  
      // In DER, a sequence is encoded with the following tag:
      this.expectedTag = 0x30;
      }
      
    @Override
    public void encodeTo( DerWriter out )
        throws ProtocolException 
        {
        // Both children are encoded into a buffer first, because the sequence tag needs their
        // total length.
        DerWriter sequence = new DerWriter();
        headerElement.encodeTo( sequence );
        bodyElement.encodeTo( sequence );
        sequence.wrap( expectedTag );
        out.write( sequence.toByteArray() );
        }
      
    @Override
    protected int decodeContent( byte[] buffer, int startIndex )
      {
      // Each step stops at the first element that does not decode and returns the index reached so
      // far.
      int index = headerElement.decodeFrom( buffer, startIndex );
      //stop when the element was not decoded
      if ( !headerElement.finished ) return index;
      index = bodyElement.decodeFrom( buffer, index );
      //stop when the element was not decoded
      if ( !bodyElement.finished ) return index;   
      return skipEndOfContents( buffer, index );
      }
    }

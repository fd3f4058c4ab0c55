package JalraTor;

/**
 * A DER SEQUENCE made of a version followed by an encrypted content info.
 */
class CmsEncryptedData
  extends BerElement 
    {
    DerVersion version = new DerVersion();
    EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo();
    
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
        version.encodeTo( sequence );
        encryptedContentInfo.encodeTo( sequence );
        sequence.wrap( expectedTag );
        out.write( sequence.toByteArray() );
        }
      
    @Override
    protected int decodeContent( byte[] buffer, int startIndex )
      {
      // Each step stops at the first element that does not decode and returns the index reached so
      // far.
      int index = version.decodeFrom( buffer, startIndex );
      //stop when the element was not decoded
      if ( !version.finished ) return index;
      index = encryptedContentInfo.decodeFrom( buffer, index );
      //stop when the element was not decoded
      if ( !encryptedContentInfo.finished ) return index;   
      return skipEndOfContents( buffer, index );
      }
    }

package JalraTor;

//Parses an HTTP response. body can be empty
class HttpResponseParser {
	//response headers
	public String headers = "";
	//raw body bytes
	public byte[] body = null;	
	
	private boolean isWhitespace (byte c) {
	  return c == '\n' || c == '\r' || 
	         c == ' ' || c == '\t';
	}
	
	/**
	 * Headers run from the first non-whitespace byte up to the first CRLFCRLF, and the body is
	 * everything after it. Example: "\r\nH: v\r\n\r\nab" gives headers "H: v" and body "ab".
	 */
	public HttpResponseParser ( byte [] raw ) throws ProtocolException{
	  int headerBegin = 0;
	  //skip first whitespaces
	  while ( headerBegin < raw.length && isWhitespace ( raw [ headerBegin ] ) )
	    headerBegin++;
	   
	  boolean isBody = false;
	  int bodyBegin = headerBegin ;
	  // The search stops 3 bytes before the end, so a terminator is never read past the array.
	  while ( !isBody && bodyBegin + 3 < raw.length ) {
	    //check if reached \r\n\r\n
	    if ( raw[bodyBegin] == '\r' && raw[bodyBegin + 2] == '\r' && raw[bodyBegin + 1] == '\n' && raw[bodyBegin + 3] == '\n')
	      isBody = true ;
	    if (!isBody)
		  bodyBegin++;
	  }
	  
	  if (!isBody) {
	    //no header terminator: everything is headers, body is empty
	    headers = ByteUtil.getString(raw,headerBegin, raw.length - headerBegin);
	    body = new byte[0];
	    return;
	  }
	  
	  headers = ByteUtil.getString(raw,headerBegin, bodyBegin - headerBegin);
	  
	  // The 4 bytes of CRLFCRLF are skipped. A terminator at the very end gives an empty body.
	  body = new byte[raw.length - bodyBegin-4];
	  
	  System.arraycopy(raw,bodyBegin+4,body,0,body.length);
	}
};

package JalraTor;

/**
 * Claims a transferred body by setting flags[0] when every non-empty filter matches exactly.
 */
public class ResponseLineFilter implements BlobSink {

	private String bodyFilter = "";
	private String contentTypeFilter = "";
	private String hostFilter = "";
	private String urlFilter = "";
	
	private StringBuffer buffer;

	private byte[] data;

	private String host;

	private String url;

	private String contentType;

	public void reset() {
		buffer = new StringBuffer();
	}
	
	@Override
	public void transferBytes(byte[] body, String host, String url, String contentType, boolean[] flags) {
		data = body;
		this.host = host;
		this.url = url;
		this.contentType = contentType;
		
		// The first sink to set flags[0] owns the body; later sinks leave it alone.
		if (flags[0]) // Already handled, nothing to do
			return;

		// If all the filters are blank, then we don't have to match anything
		if (urlFilter.length() == 0
			&& contentTypeFilter.length() == 0
			&& hostFilter.length() == 0
			&& bodyFilter.length() == 0)
			return;

		// Check the host filter
		if (hostFilter.length() != 0 && !hostFilter.equals(host))
			return;
			
		// Check the url filter
		if (urlFilter.length() != 0 && !urlFilter.equals(url))
			return;
			
		// Check the content type filter
		if (contentTypeFilter.length() != 0 && !contentTypeFilter.equals(contentType))
			return;
			
		// Parse the body as a certificate and compare
		if (bodyFilter.length() != 0 ) {
			// A body that fails to parse as a certificate does not match and is not
			// claimed.
			try {
				Certificate2 c = new Certificate2(body);
				if (!bodyFilter.equals(c.getSubject()))
					return;
			} catch (ProtocolException e) {
				// Bodies that cannot be parsed are ignored
				return;
			}
		}
		
		flags[0] = true;		// We're handling this

	}
	
	@Override
	public void reportWarning(String warning) {
		// Requires reset() to have run first, since the buffer is created there.
		buffer.append(warning + "\r\n");
	}
	

}

/*
 * Holds a received MIME message and extracts the values used for disposition handling. The
 * package-private constructor decodes any Content-Encoding of the body and passes headers and body
 * to a MimeEncoder. It unwraps a multipart/signed envelope to its first part. It then stores the
 * first text part, the first disposition-notification part, and that part's MIC and original
 * message id. Root headers sit in a list read through a partIndex cursor; the five-argument
 * constructor takes extracted values as given and only parses headers.
 */
package JalraTor;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public class MimeMessage extends ElementBase
{
	private String dispositionText = "";
	private String textBody = "";
	private String receivedMic = "";
	private String originalMessageId = "";
	private String content = "";
	private byte[] data = EMPTY_BYTES;

	private String sourceName = "";
	private boolean signed = false;
	private String protocol = "";
	private Vector headers = new Vector();
	/**
	 * Cursor into headers for the current-header getters; setting it does no bounds check.
	 */
	private int partIndex = 0;

	public MimeMessage()
	{
	}

	public MimeMessage(String content, byte[] data)
	{
		this(content, data, true);
	}

	MimeMessage(String content, byte[] data, boolean decodeData)
	{
		// Decoding runs only when requested and when there are headers to search for
		// Content-Encoding.
		if(decodeData && !StringUtils3.isEmpty(content))
		{
			//look for content-encoding header
			Vector rootHeaders = new Vector();
			HeaderParser.parseText(rootHeaders, content);
			NamedValue contentEncoding = HeaderParser.findHeader(rootHeaders, "Content-Encoding");
			if(contentEncoding != null)
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Only a successful decode replaces the body and rewrites the headers; otherwise
				// both stay as passed in.
				if(ContentDecoder.decode(data, contentEncoding.getText(), out))
				{
					data = out.toByteArray();

					//remove content encoding
					rootHeaders.removeElement(contentEncoding);

					//fix content length to exclude encoding
					NamedValue contentLength = HeaderParser.findHeader(rootHeaders, "Content-Length");
					if(contentLength != null)
					{
						// Set to the decoded size, so a body that decodes to 500 bytes gets "500".
						contentLength.setText("" + data.length);
					}

					content = HeaderParser.serialize(rootHeaders);
				}
			}
		}

		this.content = content;
		this.data = data;

		MimeEncoder parser = new MimeEncoder(null, new Object());
		parser.setRootComment(this.content);
		parser.setRootBody(this.data);
		parser.parseBytes();

		this.content = parser.getRootComment();
		this.headers.clear();
		this.headers.addAll(parser.getRootHeaders());

		// Case-insensitive search anywhere in the root header text, not only in Content-Type.
		this.signed = this.content.toLowerCase().indexOf("multipart/signed") != -1;
		if(this.signed)
		{
			this.protocol = "";

			Vector rootHeaders = new Vector();
			HeaderParser.parseText(rootHeaders, this.content);

			String header = HeaderParser.getHeaderValue(rootHeaders, "Content-Type");
			// Parameters follow the first ';'; with none, indexOf gives -1 and the whole value is
			// parsed. The loop does not stop, so the last protocol parameter wins.
			Vector params = HeaderParameter.parseAll(header.substring(header.indexOf(";") + 1));

			for(int n=0; n<params.size(); n++)
			{
				HeaderParameter param = (HeaderParameter)params.elementAt(n);
				if(param.hasName("protocol"))
					this.protocol = param.getValue();
			}

			parser.getPartRaw(0);
			MimePart part = parser.getPart(0);

			// The signed envelope's first part becomes the new root so the loops below see its
			// subparts; content and headers still hold the outer envelope.
			parser.setRootComment(part.getHeadersAsString());
			parser.setRootBody(part.getContent());
			parser.parseBytes();
		}

		//select each part in turn
		for(int i=0; i<parser.getParts().size(); ++i)
		{
			parser.getPartRaw(i);
		}

		//Get common MimeMessage element values (body content and disposition notification data)

		//text payload: the first text part
		for(int i=0; i<parser.getParts().size(); ++i)
		{
			if(parser.getPart(i).getContentType().toLowerCase().startsWith("text/"))
			{
				textBody = StringUtils3.bytesToString(parser.getPart(i).getContent());
				break;
			}
		}

		//disposition notification payload
		for(int i=0; i<parser.getParts().size(); ++i)
		{
			if(parser.getPart(i).getContentType().toLowerCase().equals("message/disposition-notification"))
			{
				dispositionText = StringUtils3.bytesToString(parser.getPart(i).getContent());
				break;
			}
		}

		// With no disposition part, dispositionText is empty and both lookups run on empty header
		// text.
		Vector rootHeaders = new Vector();
		HeaderParser.parseText(rootHeaders, dispositionText);

		receivedMic = HeaderParser.getHeaderValue(rootHeaders, "Received-Content-MIC");

		//get the original message id from the message/disposition-notification part
		String messageId = HeaderParser.getHeaderValue(rootHeaders, "Original-Message-ID");
		int start = 0;
		int end = messageId.length();

		// Strips angle brackets: "<a@b>" gives start 1 and end 4, leaving "a@b".
		if(messageId.startsWith("<"))
			start++;

		if(messageId.startsWith("<"))
			end--;

		originalMessageId = messageId.substring(start, end);
	}

	public MimeMessage(String content, byte[] data, String dispositionText,
		String textBody, String receivedMic)
	{
		this.content = content;
		this.data = data;
		this.dispositionText = dispositionText;
		this.textBody = textBody;
		this.receivedMic = receivedMic;

		// signed, protocol and originalMessageId keep their defaults on this path.
		parseHeaders();
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public String getDispositionText()
	{
		return dispositionText;
	}


	public String getTextBody()
	{
		return textBody;
	}

	public String getOriginalMessageId()
	{
		return originalMessageId;
	}

	public String getReceivedMic()
	{
		return receivedMic;
	}

	public boolean isSigned()
	{
		return signed;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setSourceName(String sourceName)
	{
		 this.sourceName = sourceName;
	}

	public String getSourceName()
	{
		return this.sourceName;
	}

	/**
	 * Counts the header entries in headers, the list the cursor indexes.
	 */
	public int getPartCount()
	{
		return headers.size();
	}

	public int getPartIndex()
	{
		return partIndex;
	}

	public void setPartIndex(int partIndex)
	{
		 this.partIndex = partIndex;
	}

	//get current header name with index
	public String getCurrentHeaderName()
	{
		// Out-of-range indexes return empty strings instead of throwing.
		if(partIndex >=0 && partIndex < headers.size())
		{
			return ((NamedValue)headers.get(partIndex)).getName();
		}
		return "";
	}

	public String getCurrentHeaderValue()
	{
		if(partIndex >=0 && partIndex < headers.size())
		{
			return ((NamedValue)headers.get(partIndex)).getText();
		}
		return "";
	}

	private void parseHeaders()
	{
		// Cleared first so a repeat call does not append duplicates; empty content leaves the list
		// empty.
		headers.clear();
		
		if(StringUtils3.isEmpty(content))
			return;

		HeaderParser.parseText(headers, content);
	}
}

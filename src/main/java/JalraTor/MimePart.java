package JalraTor;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Stores information about a mime part
 */
public class MimePart extends ElementBase {

  /** Contains the mime text as a raw byte array */
  private byte[] body = DEFAULT_BODY;

  /** The content type */
  private String contentType = "application/edi-x12";

  /** Optional file path */
  private String filePath = "";
  /**
   * the filename of this file, as specified in the mime part headers
   */
  private String fileName = "rfc1767.edi";
  /** Optional part description */
  private String description = "";

  /** The character set of this part */
  private String charset = null;

  /**
   * Null until set; unlike most fields here it has no empty-string default.
   */
  private String contentLocation = null;

  /** Optional Content ID */
  private String contentId = "";

  private String encoding = "";

  /**
   * Set to true whenever a property of this part changes
   */
  private boolean modified = true;

  /**
   * Streams are held, not opened or closed, by this part.
   */
  private InputStream inputStream = null;

  private OutputStream outputStream = null;

  /**
   * finalized flag of this part
   */
  private boolean finalized = false;

  // multipart information: the current part index, the headers,
  // and the name/value parts in the order they were added
	private int partIndex;
	/**
	 * Multipart headers; null until set.
	 */
	private String boundary;
	private String subject;
	private String comment;
	/**
	 * Holds NamedValue2 entries; partIndex selects which one the current name and value accessors
	 * use.
	 */
	protected Vector parts = new Vector();

	public MimePart() {
	}

	public MimePart(byte[] body, String contentType) {
		setBody(body);
		setContentType(contentType);
	}

	public MimePart(String filePath, String contentType) {
		setFilePath(filePath);
		setContentType(contentType);
	}

	public byte[] getBody() {
		return (body);
	}

	public void setBody(byte[] body) {
		setModified(true);
		this.body = body;
	}

	public String getContentType() {
		return (contentType);
	}

	public void setContentType(String contentType) {
		setModified(true);
		this.contentType = contentType;

		// read the charset from the content type parameters
		Vector parms = HeaderParameter.parse(contentType);
		for (int i = 0; i < parms.size(); i++) {
			HeaderParameter hp = (HeaderParameter) parms.elementAt(i);
			if (hp.hasName("charset")) {
				// The last charset parameter wins if the content type lists more than one; a
				// content type without one leaves the previous charset in place.
				charset = hp.getValue();
			}
		}
	}

	public String getEncoding() {
		return (encoding);
	}

	/**
	 * Unlike the other setters, changing the encoding does not mark the part modified.
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getContentId() {
		return (contentId);
	}

	public void setContentId(String contentId) {
		setModified(true);
		this.contentId = contentId;
	}

	public String getFilePath() {
		return (filePath);
	}

	/**
	 * Sets the file path and sets the file name from it.
	 */
	public void setFilePath(String filePath) {
		setModified(true);
		this.filePath = filePath;
		// The file name is taken from the last path element, e.g. "dir/a.edi" gives "a.edi".
		setFileName((new File(filePath)).getName());
	}

	/**
	 * Sets the file path without changing the file name
	 */
	public void setRawFilePath(String filePath) {
		setModified(true);
		this.filePath = filePath;
	}

	public void setDescription(String description) {
		setModified(true);
		this.description = description;
	}

	public InputStream getInputStream() {
		return (inputStream);
	}

	public void setInputStream(InputStream is) {
		setModified(true);
		inputStream = is;
	}

	public OutputStream getOutputStream() {
		return (outputStream);
	}

	public void setOutputStream(OutputStream os) {
		outputStream = os;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return (fileName);
	}

	/**
	 * @param fileName the fileName to set; surrounding quotes are removed
	 */
	public void setFileName(String fileName) {
		setModified(true);

		// nothing to set for an empty name
		if (fileName == null || fileName.equals(""))
			return;

		int start = 0;
		int end = fileName.length();
		
		// Strips every leading and trailing double quote, e.g. "\"\"x.edi\"" becomes "x.edi"; a
		// name of only quotes becomes empty.
		for (; start < fileName.length(); start++) {
			if (fileName.charAt(start) != '"') {
				break;
			}			
		}
		for (; end > start; end--) {
			if (fileName.charAt(end - 1) != '"') {
				break;
			}			
		}
		
		this.fileName = fileName.substring(start, end);
	}

	/**
	 * @return the charset
	 */
	@Override
	public String getCharset() {
		return (charset);
	}

	/**
	 * @return the contentLocation
	 */
	public String getContentLocation() {
		return (contentLocation);
	}

	/**
	 * @param contentLocation the contentLocation to set
	 */
	public void setContentLocation(String contentLocation) {
		setModified(true);
		this.contentLocation = contentLocation;
	}

	/**
	 * @return the number of parts
	 */
	public int getPartCount() {
		return (parts.size());
	}

	/**
	 * @param partCount the number of parts to set
	 */
	public void setPartCount(int partCount) {
		setModified(true);
		// Growing appends empty NamedValue2 entries; shrinking drops entries from the end.
		if (partCount > parts.size()) {
			int temp = parts.size();
			for (int i = temp; i < partCount; i++) {
				NamedValue2 namedValue = new NamedValue2();
				parts.add(namedValue);
			}
		} else if (partCount < parts.size()) {
			parts.setSize(partCount);
		}
	}

	/**
	 * Gets the index of the part currently operated on.
	 * 
	 * @return the partIndex
	 */
	public int getPartIndex() {
		return (partIndex);
	}

	public void setPartIndex(int partIndex) {
		// Not range checked; the current name and value accessors throw if it is outside the parts
		// list.
		this.partIndex = partIndex;
	}

	public String getCurrentName() {
		return (((NamedValue2) parts.get(partIndex)).getName());
	}

	public void setCurrentName(String name) {
		setModified(true);
		((NamedValue2) parts.get(partIndex)).setName(name);
	}

	public String getCurrentValue() {
		return (((NamedValue2) parts.get(partIndex)).getValue());
	}

	public void setCurrentValue(String value) {
		setModified(true);
		((NamedValue2) parts.get(partIndex)).setValue(value);
	}

	/**
	 * @return the boundary
	 */
	public String getBoundary() {
		return (boundary);
	}

	/**
	 * @param boundary the boundary to set
	 */
	public void setBoundary(String boundary) {
		setModified(true);
		this.boundary = boundary;
	}

	public String getSubject() {
		return (subject);
	}

	public void setSubject(String subject) {
		setModified(true);
		this.subject = subject;
	}

	/**
	 * @return the comment
	 */
	public String getComment() {
		return (comment);
	}

	/**
	 * @param comment the comment to set
	 */
	public void setComment(String comment) {
		setModified(true);
		this.comment = comment;
	}

	public void addPart(NamedValue2 namedValue) {
		setModified(true);
		parts.add(namedValue);
	}

	public Vector getParts() {
		return (parts);
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public boolean isModified() {
		return modified;
	}

	public boolean isFinalized() {
		return (finalized);
	}

	public void setFinalized(boolean finalized) {
		this.finalized = finalized;
	}
}

/*
 * Reads and writes an RNIF Preamble XML document in one of two layouts chosen by
 * getCheckedVersion. Version 1 nests the authority code and version identifier under standardName
 * and standardVersion. Version 0 writes DateTimeStamp, the authority code, GlobalUsageCode and
 * VersionIdentifier as flat elements. buildText renders the fields, parse fills them from a loaded
 * document, and the setters store values through writeText, except setUsageCode, which sets dirty
 * itself.
 */
package JalraTor;

public class PreambleWriter extends RnifDocument {
	
	/**
	 * Field initializers run after super returns, so the buffers already exist when
	 * validateVersion writes to them.
	 */
	public PreambleWriter(Object actor) {
		super(actor, "Preamble");
		validateVersion();
	}
	
	private TextBuffer administeringAuthority = new TextBuffer();
	private TextBuffer versionIdentifier = new TextBuffer();
	private int usageCode = 0; // Test
	private TextBuffer dateTimeStamp = new TextBuffer();
	private boolean includeXmlHeader = true;;
	
	/**
	 * Resets every field to empty or to usage code 0 (Test), then clears the dirty flag so a fresh
	 * document does not count as changed. A ProtocolException from a setter ends the reset early,
	 * but clearDirty still runs in finally.
	 */
	protected void validateVersion() {
		try{
			setAdministeringAuthority("");
			setVersionIdentifier("");
			setUsageCode(0);
			setDateTimeStamp("");
		} catch (ProtocolException pe) {
			return;
		} finally {
			super.clearDirty();
		}		
	}
	
	@Override
	protected String buildText() {
		
		TextBuffer str = new TextBuffer();

		// The DOCTYPE line depends on the version; any other version gets only the XML
		// declaration.
		if (includeXmlHeader) {
			str.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n");
			if (getCheckedVersion() == 1) {
				str.append("<!DOCTYPE Preamble SYSTEM \"Preamble_MS_V02_00.dtd\">\r\n");
			} else if (getCheckedVersion() == 0) {
				str.append("<!DOCTYPE Preamble SYSTEM \"PreamblePartMessageGuideline.dtd\">\r\n");
			}
		}
		
		openTag(str, "Preamble", 0, true);
		
		// A version other than 0 or 1 produces an empty Preamble element.
		if (getCheckedVersion() == 1) {

			writeNested(str, "standardName", "GlobalAdministeringAuthorityCode", administeringAuthority, 1);

			writeNested(str, "standardVersion", "VersionIdentifier", versionIdentifier, 1);
			
		} else if (getCheckedVersion() == 0) {
			writeElement(str, "DateTimeStamp", dateTimeStamp, 1);
			
			writeElement(str, "GlobalAdministeringAuthorityCode", administeringAuthority, 1);
			
			// Only codes 0 and 1 are written; any other value leaves GlobalUsageCode out.
			switch(usageCode) {
			case 0:
				writeElement(str, "GlobalUsageCode", "Test", 1);
				break;
			case 1:
				writeElement(str, "GlobalUsageCode", "Production", 1);
				break;
			}
			
			writeElement(str, "VersionIdentifier", versionIdentifier, 1);
		}
		
		closeTag(str, "Preamble", 0);

		return str.getValue();
		
	}
	
	@Override
	protected void parse() throws ProtocolException {
		
		if (getCheckedVersion() == 1) {

			writeField(administeringAuthority, "/Preamble/standardName/GlobalAdministeringAuthorityCode", true);

			writeField(versionIdentifier, "/Preamble/standardVersion/VersionIdentifier", true);
			
		} else if (getCheckedVersion() == 0) {
			
			writeField(versionIdentifier, "/Preamble/VersionIdentifier", true);
			
			writeField(dateTimeStamp, "/Preamble/DateTimeStamp", true);
			
			writeField(administeringAuthority, "/Preamble/GlobalAdministeringAuthorityCode", true);
			
			// GlobalUsageCode is matched ignoring case: "TEST" gives 0, "Production" gives 1, and
			// any other text raises code 3008.
			TextBuffer t = new TextBuffer();
			writeField(t, "/Preamble/GlobalUsageCode", true);
			if (t.equalsIgnoreCase("test")) {
				usageCode = 0;
			} else if (t.equalsIgnoreCase("production")) {
				usageCode = 1;
			} else {
				throw new ProtocolException(3008, "Unknown value for GlobalUsageCode.");
			}
			
		}
		
	}

	public boolean isIncludeXmlHeader() {
		return includeXmlHeader;
	}

	public String getAdministeringAuthority() {
		return administeringAuthority.getValue();
	}
	
	public String getVersionIdentifier() {
		return versionIdentifier.getValue();
	}

	public int getUsageCode() {
		return usageCode;
	}

	public String getDateTimeStamp() {
		return dateTimeStamp.getValue();
	}

	public void setIncludeXmlHeader(boolean includeXmlHeader) {
		this.includeXmlHeader = includeXmlHeader;
	}

	public void setAdministeringAuthority(String administeringAuthority) throws ProtocolException {
		writeText(this.administeringAuthority, administeringAuthority);
	}

	public void setVersionIdentifier(String versionIdentifier) throws ProtocolException {
		writeText(this.versionIdentifier, versionIdentifier);
	}

	public void setUsageCode(int usageCode) throws ProtocolException {
		this.usageCode = usageCode;
		// dirty is set directly because usageCode is an int, not a buffer passed to writeText.
		this.dirty = true;
	}

	public void setDateTimeStamp(String dateTimeStamp) throws ProtocolException {
		writeText(this.dateTimeStamp, dateTimeStamp);
	}
	
}

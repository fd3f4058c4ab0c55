package JalraTor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A message that is signed, verified or encrypted as a whole: its headers and its data, which may
 * be read from a local file.
 */
public class SecureMessageBase extends SettingsBase {

	private String headers = "";
	private String data = "";
	private String localFile = "";

	public SecureMessageBase(Object listener, Object syncObject) {
		super(syncObject);
	}

	protected void handleError(ProtocolException ex) {
		reportError(ex);
	}

	public String getHeaders() {
		return headers;
	}

	public void setHeaders(String headers) {
		this.headers = headers == null ? "" : headers;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data == null ? "" : data;
	}

	public void setData(byte[] data) {
		setData(data == null ? null : new String(data, StandardCharsets.ISO_8859_1));
	}

	public String getLocalFile() {
		return localFile;
	}

	public void setLocalFile(String localFile) {
		this.localFile = localFile == null ? "" : localFile;
	}

	/**
	 * Reads the local file, when one is set, as the data.
	 */
	public void loadData() throws ProtocolException {
		if (localFile.length() == 0) {
			return;
		}
		try {
			data = new String(Files.readAllBytes(Paths.get(localFile)), StandardCharsets.ISO_8859_1);
		} catch (IOException e) {
			throw new ProtocolException(e, 281, "Cannot read \"" + localFile + "\": " + e.getMessage());
		}
	}
}

/*
 * Treats a MimePart as an attachment. Every constructor except the one taking a MimeEncoder
 * funnels into the five-argument form. Several accessors map onto differently named base
 * properties: setFilePrefix and getFilePrefix use the content type, and applyFileName fills the
 * encoding field.
 */
package JalraTor;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class MimePartData extends MimePart {

	private String mimeType = ""; // mime type of data
	private String encoding = "";
	/**
	 * When non-empty, getFileName copies the part's file into this folder.
	 */
	private String targetFolder = "";

	public MimePartData(boolean data, MimeEncoder mimeHeaders) {
		super(data, mimeHeaders);
	}

	public MimePartData() {
		this(EMPTY_BYTES, "", "", "", "");
	}

	public MimePartData(String localFN) {
		this(EMPTY_BYTES, localFN, "", "", "");
	}

	public MimePartData(String localFN, String fileName) {
		this(EMPTY_BYTES, localFN, fileName, "", "");
	}

	public MimePartData(String localFN, String fileName, String mimeType) {
		this(EMPTY_BYTES, localFN, fileName, mimeType, "");
	}

	public MimePartData(String localFN, String fileName, String mimeType, 
		String enc) {
		this(EMPTY_BYTES, localFN, fileName, mimeType, enc);
	}

	public MimePartData(byte[] data, String localFN, String fileName, 
		String mimeType, String encoding) {
		// The encoding argument becomes the content type and the fileName argument is stored in
		// the encoding field. setFileName runs again at the end, after setEncodingIndex and
		// setContentDisposition.
		setData2(data);
		setFileName(localFN);
		setFilePrefix(encoding);
		setMimeType(mimeType);
		applyFileName(fileName);
		setEncodingIndex(2);
		setContentDisposition("attachment");
		setFileName(localFN);
	}
	public void setData2(byte[] data) {
		setData(data);
	}
	public byte[] getData() {
		return getContent();
	}
	public void setMimeType(String fileName) {
		mimeType = fileName;
	}

	public String getMimeType() {
		return mimeType;
	}

	/**
	 * Also sets the part name, so name and file name always change together.
	 */
	@Override
	public void setFileName(String fileName) {
		super.setFileName(fileName);
		setName(fileName);
	}

	/**
	 * Returns the base file name without the folder copy that getFileName may perform.
	 */
	public String getSavedPath() {
		return super.getFileName();
	}

	/**
	 * Acts only while dataStale is false. An empty fileName is first filled from getFile. When
	 * targetFolder is set, the file is copied there under the last path segment of fileName, and
	 * fileName is pointed at the copy's absolute path. This copy repeats on each call.
	 */
	@Override
	public String getFileName() {
		if (!dataStale) {
			String tmpFN = getFile();
			if (fileName.length() == 0) {
				fileName = tmpFN;
			}
			if (targetFolder.length() > 0) {
				File source = new File(tmpFN);
				File target = new File(FileNameUtil.combine(targetFolder,
					new File(fileName).getName()));
				MapUtil.copyFile(source, target);
				fileName = target.getAbsolutePath();
			}
		}
		return super.getFileName();
	}

	public void applyFileName(String fileName) {
		encoding = fileName;
	}

	public String getEncoding2() {
		return encoding;
	}
	public void setStream(InputStream data) {
		setInputStreamAndType(data);
	}
	public InputStream getStream() {
		return getInputStream();
	}
	public void setFilePrefix(String encoding) {
		setContentType(encoding);
	}
	public String getFilePrefix() {
		return getContentType();
	}
	public void setTargetFolder(String targetFolder) {
		this.targetFolder = targetFolder;
	}
	public void setOutputStream(OutputStream data) {
		writeTo(data);
	}
	public OutputStream getOutputStream3() {
		return getOutputStream();
	}
}

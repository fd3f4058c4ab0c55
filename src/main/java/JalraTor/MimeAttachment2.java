/*
 * A MIME part whose content disposition is always "attachment", built from an optional name, path,
 * content stream and encoding. Every constructor funnels into the four-argument one, which calls a
 * setter only when its argument is given.
 */
package JalraTor;

import java.io.InputStream;

public class MimeAttachment2 extends MimePart {

	public MimeAttachment2()
	{
		this("", "", null, "");
	}

	public MimeAttachment2(String name)
	{
		this(name, "", null, "");
	}

	/**
	 * The first argument is passed on in the path slot and the second in the name slot, so `name`
	 * reaches setName and `path` reaches setName2.
	 */
	public MimeAttachment2(String name, String path)
	{
		this(path, name, null, "");
	}

	public MimeAttachment2(String path, InputStream stream)
	{
		this("", path, stream, "");
	}

	public MimeAttachment2(String path, InputStream stream, String encoding)
	{
		this("", path, stream, encoding);
	}

	/**
	 * Empty strings and a null stream skip their setter. setName runs before setContent so that
	 * setContent can copy the resulting getName() into the file name.
	 */
	public MimeAttachment2(String name, String path, InputStream stream, String encoding)
	{
		if (encoding.length() > 0)
			this.setEncoding(encoding);
		if (name.length() > 0)
			this.setName2(name);
		if (path.length() > 0)
			this.setName(path);
		if (stream != null)
			this.setContent(stream);

		this.setContentDisposition("attachment");
	}

	public String getName5()
	{
		return this.filePath;
	}

	public InputStream getContent2()
	{
		return this.getInputStream();
	}

	@Override
	public void setName(String path)
	{
		super.setName(path);

		// The file name follows the path only once content exists; until then, setContent copies
		// the name over when a stream arrives.
		if (this.getContent2() != null) {
			this.setFileName(path);
		}
	}

	public void setName2(String name)
	{
		this.setFile(name);
	}

	public void setContent(InputStream stream)
	{
		if (stream != null) {
			this.setFileName(this.getName());
		}
		this.setInputStreamAndType(stream);
	}

	@Override
	public Object clone() throws java.lang.CloneNotSupportedException {
		return super.clone();
	}


}

/*
 * An SSH channel that keeps label, timeout, host, port, path and flags values set on it, with
 * empty or zero defaults. Cloning is refused.
 */
package JalraTor;

public class SshChannel extends SshChannel2
{
	private String label = "";
	private int timeout2 = 0;
	private String host = "";
	private int port = 0;
	private String path = "";
	private int flags = 0;

	SshChannel(SshSession session, String name, String group)
	{
		super(session,name,group);
	}

	/**
	 * Cloning always throws ProtocolException 702.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		throw new ProtocolException(702, "Clone is not supported by SSHRTChannel.");
	}

	public String getLabel2()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public int getTimeout2()
	{
		return timeout2;
	}

	/**
	 * The timeout is both kept locally for getTimeout2 and passed on to the base channel.
	 */
	public void setTimeout(int timeout)
	{
		this.timeout2 = timeout;
		super.setTimeout(timeout);
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}
}

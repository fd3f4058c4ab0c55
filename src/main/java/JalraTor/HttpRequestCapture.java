package JalraTor;

class HttpRequestCapture
	extends SocketServer
{
	private ConnectionManager	 owner					= null;
	private boolean	capturing				= false;
	private TextBuffer	requestBuffer			= new TextBuffer();

	//---------------------------------------------------------------------
	// Public interface
	//---------------------------------------------------------------------

	public HttpRequestCapture(ConnectionManager owner, Object driver)
	{
		super(owner, driver);

		this.owner = owner;
		// Blocking mode and a 64 KB buffer are set before any connect.
		super.setBlocking(true);
		super.setBufferSize(65536);
	}

	public void setCapturing(boolean isCapturing)
		{ capturing = isCapturing; }
	public boolean isCapturing()
		{ return capturing; }

	// blocks
	public void connect(String host, int port)
		throws ProtocolException
	{
		// Stops any running listener first so the buffers are not reset while data is still
		// arriving.
		awaitIdle();

		resetBuffers();

		if (!ByteUtil.isEmpty(host))
			setLocalHost(host);

		super.setServerMode(true);

		setListening(true);

		setActive(true);
	}

	// blocks
	public void awaitIdle()
		throws ProtocolException 
	{
		capturing = false;
		setActive(false);
		shutdown(false, false);
		// Polls every 20 ms while letting the owner process pending work, so the stop can finish;
		// without that this loop could wait forever.
		while (!isStopped())
		{
			owner.processPending();
			sleepMillis(20);
		}

		setListening(false);
	}

	//---------------------------------------------------------------------
	// Buffer processing
	//---------------------------------------------------------------------

	@Override
	protected void onData(String host, byte buffer[], boolean bufferIsFull)
	{
		// Data arriving while capture is off is dropped, not buffered.
		if ((!capturing) || (buffer.length <= 0))
			return;

		requestBuffer.append(buffer);
		// Parsing waits until the buffer reports full, so a request line split across calls is
		// joined first.
		if (!bufferIsFull)
			return;

		// parse and dispatch
		if (requestBuffer.startsWith("GET "))
		{
			if (requestBuffer.length() <= 5)
				return;

			int i = requestBuffer.indexOf(" ", 5);
			if (i < 0)
				return;

			// Keeps the text from the path up to the last space; for "GET /a HTTP/1.1" that is
			// "/a".
			requestBuffer.retainRange(4 /*GET*/, requestBuffer.lastIndexOf(" "));

			owner.onRequest(host, requestBuffer.getContent());
		}

		// Non-GET requests are dropped; an incomplete GET returns early and its data stays
		// buffered.
		requestBuffer.clear();
	}

	@Override
	protected boolean acceptsConnections()
		{ return true; }

	@Override
	protected void chooseMode(String host, int flags, boolean sslMode[])
		{ sslMode[0] = true; }
}

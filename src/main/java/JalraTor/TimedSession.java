/*
 * Detects the runtime once in a static block (AWT availability, lower-cased OS name, Android
 * release, and a JDK level that picks the platform bridge) and keeps per-session timeout,
 * master-thread and traffic-recording state on top of SettingsBase. processConfig maps named
 * settings onto that state. markRead, markTimeoutStart and recordTraffic restart the timers that
 * waitRemaining reads, and waitMillis waits on syncObject in short steps, raising errors stored by
 * interruptWait. recordSend turns byte ranges into escaped expect/send script lines written to a
 * file, an in-memory buffer or both.
 */
package JalraTor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class TimedSession extends SettingsBase {

	/**
	 * Replaced in the static block by whether java.awt.EventQueue loads; the constructor hands it
	 * to validateState as the initial guiAvailable.
	 */
	private static boolean awtPresent = true;
	static final String[] logCategories = new String[] { "CLIENT", "SERVER", "INFO" };

	// Whether to use daemon threads.
	protected boolean useDaemonThreads = true;
	protected static PlatformSupport platformBridge = null;
	protected static int jdkVersion = 1;
	protected static String androidRelease = "";
	protected static double androidVersion = 0;
	protected static String osName = null;

	protected SessionContext context = null;

	static {
		try {
			// Class.forName throws rather than returning null when the class is absent, so the
			// catch paths decide the result; the Error catch also covers linkage errors raised
			// while loading AWT.
			awtPresent = Class.forName("java.awt.EventQueue") != null;
		} catch (Exception e) {
			awtPresent = false;
		} catch (Error e) {
			awtPresent = false;
		}

		try {
			osName = System.getProperty("os.name");
			if (osName != null)
				osName = osName.toLowerCase();
		} catch (Exception e) {
			osName = null;
		}

		String ver = System.getProperty("java.version", "1.1");

		if(System.getProperty("java.vm.name").equals("Dalvik")) {
			try {
				androidRelease = (String) Class.forName("android.os.Build$VERSION").getField("RELEASE").get(null);

				// Keep the leading number, including its first decimal point.
				String version = androidRelease.trim();
				int dot = version.indexOf(".");
				// Trace: "4.0.3" has its dot at index 1, so the scan skips it and cuts at the
				// second dot, giving "4.0" and 4.0. "9" is kept whole as 9.0. A release starting
				// with a letter cuts to "", parseDouble throws, and androidVersion stays 0.
				for (int i = 0; i < version.length(); i++) {
					if (i != dot && !Character.isDigit(version.charAt(i))) {
						version = version.substring(0, i);
						break;
					}
				}
				androidVersion = Double.parseDouble(version);
			} catch (Exception e) {
			} catch (Error e) {
			}
		}
		// Bounds are compared as strings, lexicographically: "1.4.2" gives 4 and "1.6.0_45" gives
		// 6, while "1.8.0_292", "11.0.2" and "17" all sort above "1.7" and get 7. A Dalvik VM
		// reporting "0" gets 5 instead of the 1 that "0" < "1.2" would give.
		if (ver.equals("0") && System.getProperty("java.vm.name").equals("Dalvik"))
			jdkVersion = 5;
		else if (ver.compareTo("1.2") < 0)
			jdkVersion = 1;
		else if (ver.compareTo("1.3") < 0)
			jdkVersion = 2;
		else if (ver.compareTo("1.4") < 0)
			jdkVersion = 3;
		else if (ver.compareTo("1.5") < 0)
			jdkVersion = 4;
		else if (ver.compareTo("1.6") < 0)
			jdkVersion = 5;
		else if (ver.compareTo("1.7") < 0)
			jdkVersion = 6;
		else if (ver.compareTo("1.8") < 0)
			jdkVersion = 7;
		else
			jdkVersion = 7;

		initPlatform(jdkVersion);
	}

	static int getJdkVersion() {
		return jdkVersion;
	}

	private static boolean canSimulateJdk(int version) {
		boolean canSimulate = version <= jdkVersion;
		if (!canSimulate)
			System.err.println("Cannot simulate JDK " + version + ". Current JDK is " + System.getProperty("java.version", "unknown") + ".");
		return canSimulate;
	}

	private static void initPlatform(int version) {

		if (canSimulateJdk(version)) {

			// Levels up to 1 get DefaultSocketFactory, 2 and 3 DefaultSocketFactory2, and 4 and
			// above PlatformIoAdapter, so a 1.8 runtime (level 7) gets the last.
			if (version < 2)
				platformBridge = new DefaultSocketFactory();
			else if (version < 4)
				platformBridge = new DefaultSocketFactory2();
			else
				platformBridge = new PlatformIoAdapter();
		}
	}

	static PlatformSupport getPlatformBridge() {
		return platformBridge;
	}

	static boolean isOs(String name) {
		if (name != null)
			name = name.toLowerCase();
		return osName != null && osName.contains(name);
	}

	/**
	 * Seeds guiAvailable from awtPresent; at level 7, the highest the static block assigns, the
	 * custom AWT event queue is turned off. A ProtocolException here is ignored.
	 */
	TimedSession(Object owner) {
		super(owner);

		try {
			validateState(awtPresent);

			if(getJdkVersion() >= 7)
				useCustomAWTEventQueue = false;
		} catch (ProtocolException pe) {
		}
	}

	protected	void setUseMasterThread(boolean am) {
		useMasterThread = am;
	}

	protected boolean isUseMasterThread() {
		return useMasterThread;
	}

	protected	void setSynchronizeEvents(boolean am) {
		synchronizeEvents = am;
	}

	protected boolean isSynchronizeEvents() {
		return synchronizeEvents;
	}

	public int getLevel() {
		return logLevel;
	}
	public void setLogLevel(int _logLevel) {
		logLevel = _logLevel;
	}

	void syncEvents() {
		if (useMasterThread)
			pushMasterThread(MapUtil.currentThread());
	}

	Thread getMasterThread() {
		return masterThread;
	}
	/**
	 * Saves the previous master, null included, only when the thread changes. Trace: from master
	 * null, push T1 gives stack [null] and master T1; pushing T1 again changes nothing; push T2
	 * gives [null, T1]; two pops restore T1 and then null, and a pop on an empty stack also leaves
	 * null.
	 */
	void pushMasterThread(Thread masterThread) {
		if (this.masterThread != masterThread) {
			threadStack.addElement(this.masterThread);
			this.masterThread = masterThread;
		}
	}

	void popMasterThread() {
		if (threadStack.size() > 0) {
			masterThread = (Thread) threadStack.elementAt(threadStack.size() - 1);
			threadStack.removeElementAt(threadStack.size() - 1);
		} else
			masterThread = null;
	}


	// Thread culture setting.
	private String threadCulture = "";

	public String getThreadCulture() {
		return threadCulture;
	}

	public void setThreadCulture(String newVal) {
		threadCulture = newVal;
	}

	// Thread UI culture setting.
	private String threadUICulture = "";

	public String getThreadUICulture() {
		return threadUICulture;
	}

	public void setThreadUICulture(String newVal) {
		threadUICulture = newVal;
	}

	// Previous master threads, restored by popMasterThread().
	private Vector threadStack = new Vector();

	// Whether resetSession() calls syncEvents().
	protected boolean synchronizeEvents = false;

	// The current master thread.
	protected Thread masterThread = null;

	// Whether syncEvents() makes the current thread the master thread.
	private boolean useMasterThread = true;

	// Whether waits also process GUI events.
	private boolean guiAvailable = false;
	
	// Whether to use a custom AWT event queue.
	private boolean useCustomAWTEventQueue = true;

	private String recordFileName = "";
	private FileOutputStream recordStream = null;
	protected ByteQueue recordBuffer = null;

	private int logLevel = 1;

	protected void onReadDelayChanged(int delay) {
	}

	/**
	 * For each known name, a query returns the current value as a string and a set falls through
	 * to return ""; any other name goes to SettingsBase.processConfig.
	 */
	@Override
	protected String processConfig(PropertyReader r) throws ProtocolException {
		if (r.matches("AbsoluteTimeout")) {
			if (r.isQuery())
				return isAbsoluteTimeout() + "";
			setAbsoluteTimeout(r.getBoolean());
		} else if (r.matches("UseMasterThread")) {
			if (r.isQuery())
				return isUseMasterThread() + "";
			setUseMasterThread(r.getBoolean());
		} else if (r.matches("SynchronizeEvents")) {
			if (r.isQuery())
				return isSynchronizeEvents() + "";
			setSynchronizeEvents(r.getBoolean());
		} else if (r.matches("TimeoutInMilliseconds")) {
			// Stored as the unit size rather than as a flag: on means 1 ms per unit, off means
			// 1000 ms, and the query reports whether the unit is 1.
			if (r.isQuery())
				return (timeoutMillis == 1) + "";
			timeoutMillis = r.getBoolean() ? 1 : 1000;
		} else if (r.matches("GuiAvailable")) {
			if (r.isQuery())
				return isOpen() + "";
			validateState(r.getBoolean());
		} else if (r.matches("RecordToFile")) {
			if (r.isQuery())
				return getRecordToFile();
			setRecordToFile(r.getString());
		} else if (r.matches("RecordToString")) {
			// The query returns the buffered bytes as a string, or "" with no buffer; setting "on"
			// installs a new empty buffer, discarding anything recorded so far, and any other
			// value drops the buffer.
			if (r.isQuery())
				return (recordBuffer == null ? "" : ByteUtil.bytesToString(recordBuffer.toByteArray()));
			if (ByteUtil.sameText(r.getValue(), "on"))
				recordBuffer = new ByteQueue();
			else
				recordBuffer = null;
		} else if (r.matches("UseCustomAWTEventQueue")) {
			if (r.isQuery())
				return isUseCustomAWTEventQueue() + "";
			setUseCustomAWTEventQueue(r.getBoolean());
		} else if (r.matches("ThreadCulture")) {
			if (r.isQuery())
				return getThreadCulture();
			setThreadCulture(r.getString());
		} else if (r.matches("ThreadUICulture")) {
			if (r.isQuery())
				return getThreadUICulture();
			setThreadUICulture(r.getString());
		} else if (r.matches("UseDaemonThreads")) {
			if (r.isQuery())
				return useDaemonThreads + "";
			useDaemonThreads = r.getBoolean();
		} else if (r.matches("LogLevel")) {
			if (r.isQuery())
				return getLevel() + "";
			setLogLevel(r.getInt());
		} else
			return super.processConfig(r);
		return "";
	}

	// Whether timeouts are not restarted by activity.
	protected boolean absoluteTimeout = false;

	public void setAbsoluteTimeout(boolean av) {
		absoluteTimeout = av;
	}

	public boolean isAbsoluteTimeout() {
		return absoluteTimeout;
	}

	public void setRecordToFile(String name) {
		this.recordFileName = name;
	}

	public String getRecordToFile() {
		return recordFileName;
	}

	// The following section deals with timeout handling.
	// Timeout in units of timeoutMillis; 0 disables it.
	protected int multiplier = 0;

	// Stores the time when the wait began for timeout processing
	protected long startTime = 0;

	public	void	setMultiplier(int newVal) {
		// The cap is 2147483, whose product with the largest unit, 1000 ms, is 2147483000 and
		// still fits an int; signalling syncObject wakes a thread inside waitMillis so its next
		// wait uses the new value.
		synchronized (syncObject) {
			// Caps the value so that multiplier * timeoutMillis cannot overflow.
			if (newVal > (Integer.MAX_VALUE / 1000))
				newVal = Integer.MAX_VALUE / 1000;
			multiplier = newVal;
			MapUtil.signal(syncObject);
		}
	}

	public int getMultiplier() {
		return multiplier;
	}

	// Read delay setting.
	protected int readDelay = 0;

	// Time of the last read delay restart; 0 when readDelay is 0.
	protected long lastReadTime = 0;

	// Milliseconds per timeout unit: 1 when TimeoutInMilliseconds is on, else 1000.
	protected int timeoutMillis = 1000;

	public void setReadDelay(int newVal) {
		readDelay = newVal;
		markTimeoutStart();
		onReadDelayChanged(newVal);
	}

	public int getLogLevel() {
		return readDelay;
	}

	public boolean isUseCustomAWTEventQueue() {
		return useCustomAWTEventQueue;
	}

	public void setUseCustomAWTEventQueue(boolean extra) {
		useCustomAWTEventQueue = extra;
	}

	/**
	 * Clears pendingError under syncObject, so an earlier interrupt does not end the next wait,
	 * after restarting both timers.
	 */
	void resetSession() {
		synchronized (syncObject) {
			if (synchronizeEvents)
				syncEvents();
			markRead();
			pendingError = null;
		}
	}

	/**
	 * With multiplier 30 and the 1000 ms unit, startTime becomes now and waitRemaining counts down
	 * from 30000 ms; with multiplier 0, startTime stays 0 and no overall timeout is tracked.
	 */
	void markRead() {
		markTimeoutStart();

		// If multiplier is set to 0, timing is unused.
		startTime = multiplier == 0 ? 0 : System.currentTimeMillis();
	}

	void markTimeoutStart() {
		lastReadTime = readDelay == 0 ? 0 : System.currentTimeMillis();
	}

	// Interrupts any pending wait.
	public void interrupt() throws ProtocolException {
		interruptWait();
	}

	void interruptWait() {
		synchronized (syncObject) {
			// The stored error is raised by throwPendingErrors() in the waiting thread, which ends
			// its wait.
			this.setError((Exception) new ProtocolException(301, "Interrupted."));
			MapUtil.signal(syncObject);
		}
	}

	@Override
	public void onStateChanged(boolean forcesync) {
		if (forcesync && !done)
			interruptWait();
	}

	@Override
	public void validateState(boolean availableValue) throws ProtocolException {
		synchronized (syncObject) {
			this.guiAvailable = availableValue;
		}
	}

	@Override
	public boolean isOpen() {
		return guiAvailable;
	}

	/**
	 * Traffic always restarts the read-delay clock; the overall timeout is restarted too unless
	 * absoluteTimeout is set or timing is off (startTime 0).
	 */
	public void recordTraffic(int length) {
		markTimeoutStart();
		if (!absoluteTimeout && startTime != 0)
			markRead();
	}

	public void waitShort() throws ProtocolException {
		waitMillis(50);
	}

	void waitRemaining() throws ProtocolException {
		// Remaining time is startTime plus multiplier units minus now: startTime 10000, multiplier
		// 5, unit 1000 and now 14990 give 10 ms, while now 15001 gives -1 and waitMillis raises
		// error 201. With timing off, 100 ms is requested.
		waitMillis(startTime == 0 ? 100 : (int) (startTime + multiplier * timeoutMillis - System.currentTimeMillis()));
	}

	/**
	 * The argument is a duration in milliseconds. Pending errors are checked before and after the
	 * wait, GUI events are pumped when guiAvailable, and one call sleeps at most 20 ms, so a 100
	 * ms request returns after 20 and 0 only checks errors.
	 */
	void waitMillis(int starttime) throws ProtocolException {
		synchronized (syncObject) {
			if (starttime < 0)
				throw new ProtocolException(201, "Timeout.");
			throwPendingErrors();
			if(guiAvailable) {
				EventPump.process(this);
			}
			if (starttime > 0) {
				MapUtil.waitOn(syncObject, starttime > 20 ? 20 : starttime);
			}
			throwPendingErrors();
		}
	}

	/**
	 * Appends to the RecordToFile path when it is non-empty. ProtocolException is thrown here
	 * without a throws clause, so it is unchecked.
	 */
	void openRecordFile() {
		closeRecordFile();

		if (recordFileName.length() > 0) {
			try {
				recordStream = new FileOutputStream(recordFileName, true);
			} catch (IOException e) {
				throw new ProtocolException(303, "Error opening file specified by RecordToFile.");
			}
		}

		if (recordBuffer != null)
			recordBuffer.clear();
	}

	void closeRecordFile() {
		if (recordStream != null) {
			try {
				recordStream.close();
			} catch (IOException e) {
			} finally {
				recordStream = null;
			}
		}
	}

	void writeRecord(byte[] data) {
		if (recordStream != null) {
			try {
				recordStream.write(data);
			} catch (IOException e) {
				throw new ProtocolException(304, "Error writing recorded data to file.");
			}
		}

		if (recordBuffer != null)
			recordBuffer.write(data);
	}

	void recordSend(int line, byte[] data, int offset, int len) {
		if ((recordStream != null || recordBuffer != null) && len > 0) {
			if (offset != 0 || len != data.length)
				data = ByteUtil.slice(data, offset, len);

			boolean needsbinary = !isTextSafe(data);

			switch (line) {
				case 0:
					writeRecord(ByteUtil.stringToBytes("\r\nexpect -exact \""));
					writeEscaped(data, needsbinary);
					writeRecord(ByteUtil.stringToBytes("\"\r\n"));
					break;
				case 1:
					writeRecord(needsbinary ?
								ByteUtil.stringToBytes("\r\nsend -binary \"") :
								ByteUtil.stringToBytes("\r\nsend -nonewline \""));
					writeEscaped(data, needsbinary);
					writeRecord(ByteUtil.stringToBytes("\"\r\n"));
					break;
			}
		}
	}

	void writeEscaped(byte[] v, boolean binary) {
		byte[] v1 = new byte[1];
		for (int i = 0; i < v.length; i++) {
			// Bytes 32 to 122 are copied, with a backslash before \, $, ", [ and ]; other bytes
			// become three octal digits, except that CR and LF stay raw in text mode. The
			// byte-to-char cast sign-extends, so byte 0xE9 falls outside the range and becomes
			// \351 (233 = 3*64 + 5*8 + 1).
			char c = (char) v[i];
			if (c >= ' ' && c <= 'z') {
				if (c == '\\' || c == '$' || c == '"' || c == '{' || c == '}' || c == '[' || c == ']')
					writeRecord(ByteUtil.stringToBytes("\\"));
				v1[0] = v[i];
				writeRecord(v1);
			} else if (binary || c != '\r' && c != '\n') {
				// The byte is taken as unsigned, so the octal digits cover only its 8 bits.
				int unsignedByte = v[i] & 0xFF;
				String octval = "\\" + ((unsignedByte >> 6) & 7) + ((unsignedByte >> 3) & 7) + (unsignedByte & 7);
				writeRecord(ByteUtil.stringToBytes(octval));
			} else {
				v1[0] = v[i];
				writeRecord(v1);
			}
		}
	}

	/**
	 * True when every CR is directly followed by LF and no LF stands alone; i++ skips the LF of
	 * each pair. "a\r\nb" and an empty array pass, while "a\r" and "a\n" fail.
	 */
	private boolean isTextSafe(byte[] v) {
		for (int i = 0; i < v.length; i++) {
			if (v[i] == '\r') {
				if (i + 1 >= v.length || v[i + 1] != '\n')
					return false;
				i++;
			} else if (v[i] == '\n')
				return false;
		}
		return true;
	}
}

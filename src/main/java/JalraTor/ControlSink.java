/*
 * Frames outgoing data with a 4-byte length prefix and reassembles incoming rows into whole
 * frames, keeping one buffer per session. When writing, it brackets data with control flags: if
 * the owner's session name or id has changed, it sends a closing flag, adopts the new session and
 * sends an opening flag. Incoming rows reach flushBuffer through sendRow, keyed by the sink's
 * current session, and each complete frame goes to the owner's writeBlock. Status events are
 * forwarded only when the target given to the constructor implements StatusListener2.
 */
package JalraTor;

import java.util.Hashtable;

class ControlSink extends DataSink {

	private PacketOwner owner = null;
	
	/**
	 * Stays null when the constructor's target is not a StatusListener2, which makes notifyTarget
	 * do nothing.
	 */
	private StatusListener2 target = null;
	
	/**
	 * Maps "sessionName:sessionId" to the bytes received so far for that session; setActive
	 * replaces the whole map.
	 */
	private Hashtable buffers = new Hashtable();
	
	private boolean active = false;
	
	public ControlSink (Object target, Object control, PacketOwner owner) {
		super (null, control);
		this.owner = owner;
		if (target instanceof StatusListener2) {
			this.target = (StatusListener2) target;
		}
	}
	
	public boolean isActive () {
		return this.active;
	}
	
	/**
	 * Activating an already active sink throws code 104. Every other call, including deactivating
	 * an inactive sink, clears all partial buffers, and deactivating also sends the closing
	 * control flag.
	 */
	public void setActive (boolean active) {
		if (isActive () && active) {
			throw new ProtocolException (104, "Control is already Active.");
		}
		this.active = active;
		this.buffers = new Hashtable ();
		if (!active) {
			sendControlFlag (false);
		}
	}
	
	//sends the data prefixed with its length
	public void writeData (byte[] src, int length) throws ProtocolException {
		if ((src != null) && (length != 0)) {
			// Example: 10 bytes of data become 14, the length prefix followed by the data, so
			// length is raised by 4 to match.
			byte[] dst = ByteUtil.concat (ByteUtil.intToBytes (length), src);
			length += 4;
			String uniqueName = this.owner.getSessionName ();
			int sessionId = this.owner.getSessionId ();
			setState (0);
			// The first write takes the owner's header settings and session and opens it with a
			// true flag; later writes re-flag only when the session has changed.
			if (hasSession ()) {
				if (!getSessionName ().equals (uniqueName) || getSessionId () != sessionId) {
					sendControlFlag (false);
					setSessionName (uniqueName);
					setSessionId (sessionId);
					sendControlFlag (true);
				}
			} else {
				setHeaderType (owner.getHeaderType ());
				setHeaderFlags (owner.getHeaderFlags ());
				setSessionName (uniqueName);
				setSessionId (sessionId);
				sendControlFlag (true);
			}
			writeBuffer (dst, 0, length);
		}
	}
	
	/**
	 * Writes marker byte 60, then the flag bit, then the owner's flush size, in that order.
	 */
	private void sendControlFlag (boolean status) {
		writeByte (60);
		setFlagBit (status);
		writeByte (this.owner.getFlushSize ());
	}
	
	//when reading we combine successive incoming buffers and inform the owner to write whole blocks at once.
	private void flushBuffer (byte[] src, String sessionName, int sessionId) {
		boolean stopFlush = false;
		String id = sessionName + ":" + Integer.toString (sessionId);
		ByteArrayBuffer wrapper = null;
		if (!this.buffers.containsKey (id)) {
			wrapper = new ByteArrayBuffer ();
			MapUtil.put (this.buffers, id, wrapper);
		} else {
			wrapper = (ByteArrayBuffer) MapUtil.get (this.buffers, id);
		}
		wrapper.append (src);
		
		byte[] buffer = wrapper.getBytes ();
		int test = ByteUtil.readInt (buffer, 0, 4);
		// Waits until the buffered size reaches the 4-byte prefix plus the declared length read from it.
		if (wrapper.size () < test + 4) {
			stopFlush = true;
		}
		if (!stopFlush) {
			byte[] flushBuf = wrapper.take (4);
			this.owner.writeBlock (flushBuf, sessionName, sessionId);
			// Only one frame is released per call, and bytes past test + 4 stay buffered. Example:
			// a 20-byte buffer whose prefix reads 10 releases its first 14 bytes and keeps 6.
			wrapper.removeRange (0, test + 4);
		}
	}
	
	@Override
	public void onStatus (int statusCode, String statusMessage) {
		notifyTarget (statusCode, statusMessage);
	}
	
	@Override
	public void onWarning (int warningCode, String warningMessage) {
	}
	
	@Override
	public void sendString (String source) {
	}
	
	@Override
	public void sendResultMeta (byte[] buf, String separator, String highlight, String richtext, boolean[] autocomplete) {
	}
	
	@Override
	public void sendRow (byte[] buf, boolean done) {
		flushBuffer (buf, getSessionName (), getSessionId ());
	}
	
	@Override
	public void flushState () {
	}
	
	@Override
	public void sendWarning (int warningCode, String warningMessage) {
	}
	
	public void notifyTarget (int statusCode, String statusMessage) {
		if (this.target != null) {
			target.onStatus (statusCode, statusMessage);
		}
	}
	
}

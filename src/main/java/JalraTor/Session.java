/*
 * A channel base that attach binds to an SshClient: it records the client and its sync root as the
 * lock token, registers itself in the client's channel map under its channel type, and adds itself
 * to the session unless it is a ServiceSession. detach clears the flags, state, id, owner, lock
 * token, trace and session. The on* methods are empty hooks for subclasses.
 */
package JalraTor;

public class Session extends SshChannel2
{
    protected boolean readOnly = false;
    protected boolean attached = false;
    protected int state = 0;
    protected String label = "";
    protected int id = 0;
    protected SshClient owner = null;
    protected Object lockToken = null;
    protected ProtocolException trace = null;

    public Session(String name)
    {
        super(null, "session", name);
    }

    public Session(SshSession session, String shortName, String name)
    {
        super(session, shortName, name);
    }

    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly()
    {
        return this.readOnly;
    }

    public boolean isAttached()
    {
        return this.attached;
    }

    public int getId()
    {
        return this.id;
    }

    public void setTrace(int code, String message)
    {
        // Keeps the latest protocol error; detach clears it.
        this.trace = new ProtocolException(code, message);
    }

    public void attach(SshClient session)
    {
        this.attached = true;
        this.owner = session;
        this.lockToken = this.owner.syncRoot;
        // The client is cast to SshSession here and below, so attach requires a client that is
        // also an SshSession.
        setSession((SshSession) session);
        setDisconnected(false);
        setCloseSent(false);

        // Registration comes before the ServiceSession check, so service sessions still appear in
        // the channel map while skipping addChannel.
        MapUtil.put(session.getChannels(), "" + getChannelType(), this);
        if (this instanceof ServiceSession) {}
        else
        {
            SshSession session1 = (SshSession) session;
            session1.addChannel((SshChannel2) this, (Object[]) null);
        }
    }

    public void detach()
    {
        this.attached = false;
        this.readOnly = false;
        this.state = 0;
        this.id = 0;
        this.owner = null;
        this.lockToken = null;
        this.trace = null;
        setSession((SshSession) null);
    }

    public void onCreate()
    {
    }

    public void onChild(Session child)
    {
    }

    public void onPrepare()
    {
    }

    public void onReset()
    {
    }

    public void onRead(PacketBuffer3 packet)
    {
    }

    public void onNamedEvent(String name, PacketBuffer3 packet, boolean[] handled)
    {
    }

    public void onWrite(PacketBuffer3 packet)
    {
    }
}

package JalraTor;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Table of the streams of a QUIC connection.
 */
class StreamManager {

    /**
     * Keys are Long ids and values are QuicStream objects; every id removed from here is appended to
     * freeIds.
     */
    private Hashtable handles = new Hashtable();
    private long nextId = 0L;
    private QuicConnection session = null;
    /**
     * Released ids are only recorded for isReleased and are never reused by nextHandleId;
     * duplicates can accumulate.
     */
    private Vector freeIds = new Vector();

    /**
     * All four limits start at zero, so addHandle returns null for every id until the matching
     * limit is set above zero.
     */
    private long localMaxStreamsBidi = 0L;
    private long localMaxStreamsUni = 0L;
    private long peerMaxStreamsBidi = 0L;
    private long peerMaxStreamsUni = 0L;

    public StreamManager(QuicConnection session) {
        super();
        this.session = session;
    }

    /**
     * Creates a new handle for a new stream.
     * @param bidirectional whether the stream is bidirectional
     * @param clientInitiated whether the stream is initiated by the client
     * @return the new handle
     */
    public QuicStream newHandle(boolean bidirectional, boolean clientInitiated) {
        return addHandle(nextHandleId(clientInitiated, bidirectional));
    }

    /**
     * Add a new QuicStream instance with the same id value if limits are not exceeded.
     * @param id the id value
     * @return the new handle, or null if the limit is reached
     */
    public QuicStream addHandle(long id) {
        // The limit is checked against handles currently held, so removing a handle frees a slot
        // for the same tag.
        if (!isAvailable(id)) return null;

        QuicStream h = new QuicStream(session, id);
        // An existing handle with the same id is replaced without counting as a new stream.
        MapUtil.put(handles, Long.valueOf(id), h);
        return h;
    }

    public QuicStream getHandle(long id) {
        return (QuicStream)MapUtil.get(handles, Long.valueOf(id));
    }

    public Vector getAllHandles() {
        Vector res = new Vector();
        for (EnumerationIterator e = MapUtil.keys(handles); e.hasNext(); ) {
            res.add(MapUtil.get(handles, e.next()));
        }
        return res;
    }

    /**
     * Removing an unknown id still records it as released.
     */
    public void removeHandle(long id) {
        handles.remove(Long.valueOf(id));
        freeIds.add(Long.valueOf(id));
    }

    public void clearHandles() {
        for (EnumerationIterator e = MapUtil.keys(handles); e.hasNext(); ) {
            freeIds.add(e.next());
        }
        handles.clear();
    }

    /**
     * Linear scan over every released id, so cost grows with the number of streams ever removed.
     */
    public boolean isReleased(long id) {
        for (int i = 0; i < freeIds.size(); i++) {
            long released = ((Long)freeIds.get(i)).longValue();
            if (released == id) {
                return true;
            }
        }
        return false;
    }

    public long getLocalMaxStreamsBidi() {
        return this.localMaxStreamsBidi;
    }

    public void setLocalMaxStreamsBidi(long value) {
        this.localMaxStreamsBidi = value;
    }

    public long getLocalMaxStreamsUni() {
        return this.localMaxStreamsUni;
    }

    public void setLocalMaxStreamsUni(long value) {
        this.localMaxStreamsUni = value;
    }

    public long getPeerMaxStreamsBidi() {
        return this.peerMaxStreamsBidi;
    }

    public void setPeerMaxStreamsBidi(long value) {
        this.peerMaxStreamsBidi = value;
    }

    public long getPeerMaxStreamsUni() {
        return this.peerMaxStreamsUni;
    }

    public void setPeerMaxStreamsUni(long value) {
        this.peerMaxStreamsUni = value;
    }

    // Limits of number of streams -----------------------------------------------

    private boolean isAvailable(long id) {
        // The two low bits of the id pick one of four stream kinds; the limit chosen depends on
        // both the kind and whether this session is the client.
        int tag = (int) (id & 0x3L);
        int count = countWithTag(tag);
        long limit = 0;

        if (tag == 0x0) {
            // The streams this side opens count against the peer's limits, the ones the peer opens
            // against the local limits.
            limit = session.isClient() ? this.getPeerMaxStreamsBidi() : this.getLocalMaxStreamsBidi();
        }
        else if (tag == 0x1) {
            limit = session.isClient() ? this.getLocalMaxStreamsBidi() : this.getPeerMaxStreamsBidi();
        }
        else if (tag == 0x2) {
            limit = session.isClient() ? this.getPeerMaxStreamsUni() : this.getLocalMaxStreamsUni();
        }
        else {
            limit = session.isClient() ? this.getLocalMaxStreamsUni() : this.getPeerMaxStreamsUni();
        }

        // A limit of zero or less allows no streams of that kind.
        return (count < limit);
    }

    private int countWithTag(int tag) {
        int count = 0;
        for (EnumerationIterator it = MapUtil.keys(handles); it.hasNext(); ) {
            Long id = (Long) it.next();
            // Counts every held handle on each call, so addHandle costs time linear in the number
            // of open handles.
            if ((id.longValue() & 0x3L) == tag) count++;
        }
        return count;
    }

    // Identifiers of streams --------------------------------------------------

    /**
     * Builds the next stream id. The lowest bit marks a stream not
     * initiated by the client, the second bit a unidirectional stream.
     *
     * @param client whether the stream is initiated by the client
     * @param bidirectional whether the stream is bidirectional
     * @return the next stream id
     */
    private long nextHandleId(boolean client, boolean bidirectional) {
        // The counter is shifted left two bits to leave room for the kind bits, and the mask
        // clears the sign bit; for example counter 3 gives 12, plus 1 for server-initiated and 2
        // for unidirectional, giving ids 12 to 15.
        long id = (nextId << 2) & 0x7FFFFFFFFFFFFFFFL;
        if (!client) id += 0x1L;
        if (!bidirectional) id += 0x2L;
        // The counter advances on every call, even when addHandle later rejects the id, so
        // rejected ids are skipped.
        nextId += 1;
        return id;
    }
}

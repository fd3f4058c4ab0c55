/*
 * Holds one user ID, its current signature and a list of further certificates, each stored with a
 * trust byte and a text note at the same index. appendSignature grows all three lists together
 * from a copy of the signature data, and setSignature moves the signature it replaces onto that
 * list. _stateFlags tracks verification: 1 after construction or setUserId, 2 after successful
 * verification or fresh signing, and 4 when verification found no signature. verifyUserId does
 * nothing in states 2 and 4. clone rebuilds every store in a new packet.
 */
package JalraTor;

import java.util.Vector;

//! USERID packet

class UserIdPacket extends ElementBase implements Cloneable
{
    /**
     * Create a new empty USERID packet.
     */
    public UserIdPacket()
    {
        _id = new UserIdData();
        _signature = new Attribute2();
        _certs = new Vector();
        _certTrust = new TextBuffer();
        _certNotes = new StringList();
        _tempBuf = new TextBuffer();
        _stateFlags = 1;
        _signature.init();
    }


    /**
     * Get/set the USERID name and certificate.
     */
    public void setUserId(UserIdData id)
    {
        // The data is copied out of id rather than keeping id itself, and the state returns to 1,
        // so any earlier verification no longer counts.
        _id.setData(id.getData(), id.getLength());
        _stateFlags = 1;
    }

    public UserIdData getUserId()
    {
        return _id;
    }

    public String getUserIdName()
    {
        return _id.getName();
    }


    /**
     * Get/set the signature certificate.
     */
    public int getSignatureCount()
    {
        // This accessor and the ones below check isNull first and fall back to a fixed default,
        // such as 0 here, when there is no current signature.
        return (NullChecks.isNull(_signature)) ? 0 : _signature.size();
    }

    public void writeSignatureBody(TextBuffer writer)
    {
        if (NullChecks.isNull(_signature))
            writer.writeAll(PacketUtil.emptyBytes());
        else _signature.writeBody(writer);
    }

    public void writeSignatureTrailer(TextBuffer writer)
    {
        if (NullChecks.isNull(_signature))
            writer.writeAll(PacketUtil.defaultBytes());
        else _signature.writeTrailer(writer);
    }

    public void writeTrustData(TextBuffer writer)
    {
        if (NullChecks.isNull(_signature))
            writer.write(ByteTables.CODE_TABLE_H, 4);
        else _signature.writeTrust(writer);
    }

    public int getHashAlgorithm()
    {
        return (NullChecks.isNull(_signature)) ? 0
                : _signature.getHashAlgorithm();
    }

    public int getKeyAlgorithm()
    {
        return (NullChecks.isNull(_signature)) ? 0
                : _signature.getKeyAlgorithm();
    }

    public boolean isValid()
    {
        return (!NullChecks.isNull(_signature) && _signature.isValid());
    }

    public void setSignature(Attribute2 signature, int state)
    {
        // If an existing signature is being replaced than add it to the list
        // of old signatures.
        if (!NullChecks.isNull(_signature) && this.isNewerThan(signature))
        {
            // When the current signature is newer than the incoming one, the incoming one is filed
            // in the certificate list with the given state, and the current signature and state
            // stay as they are.
            appendSignature(signature, state);
            return;
        }

        // Update the signature.
        if (!_signature.isEmpty())
            appendSignature(_signature, _stateFlags);
        // Otherwise a non-empty current signature is moved to the list with its old state before
        // the incoming data and state replace it. Replacing an older signature with a newer one
        // therefore leaves the list one entry longer.
        _stateFlags = state;
        _signature.setData(signature.getData(), signature.getLength());
    }


    /**
     * Add a certificate with its trust level.
     */
    public void appendSignature(Attribute2 signature, int trust)
    {
        // Add certificate and trust levels.
        Attribute2 temp = new Attribute2();
        // The data is copied into a new Attribute2, so later changes to the caller's object do not
        // alter the stored certificate.
        temp.setData(signature.getData(), signature.getLength());
        _certs.add(temp);
        // Only the low 8 bits of trust are kept, so 300 is stored as 44.
        _certTrust.writeByte((byte) (trust & 0xFF));
        // An empty note is added so that index i in _certs, _certTrust and _certNotes refers to
        // the same certificate.
        _certNotes.add("");
    }


    /**
     * Whether this signature is newer than the given one.
     */
    public boolean isNewerThan(UserIdPacket id)
    {
        return isNewerThan(id._signature);
    }

    public boolean isNewerThan(Attribute2 signature)
    {
        // With no current signature, this packet is never newer. If only the other signature is
        // missing, this one is newer. Otherwise the later time wins, and equal times count as not
        // newer.
        if (NullChecks.isNull(_signature)) return false;
        if (NullChecks.isNull(signature)) return true;
        return (_signature.getTime() > signature.getTime());
    }


    /**
     * Append certificates to the given list.
     *
     * @param list the ordered list of packets to append to
     */
    public void collectSignatures(Vector list)
    {
        // The current signature, when present, comes first, followed by the listed certificates in
        // insertion order.
        if (!NullChecks.isNull(_signature)) list.add(_signature);
        for (int k = 0; k < _certs.size(); ++k)
            list.add((AbstractPacket) _certs.get(k));
    }


    /**
     *  Sign the key
     */
    public void signWith(SecretKeyPacket key, String pass, int timeUtc)
    {
        // Initialise an empty certificate.
        if (NullChecks.isNull(_signature))
        {
            _signature.setVersion(19);
            _signature.setSigType(19);
            _signature.setHashType(15);
            _signature.setKeyAlgorithm(PacketUtil.defaultBytes()[0]);
            _stateFlags = 2;  // Sets it as verified...
        }

        // The time is set on every call before sign runs, whether or not the signature was just
        // initialised, and the signature is always made over _id.
        _signature.setTime(timeUtc);
        _signature.sign(key, pass, _id);
    }

    public boolean hasSignature()
    {
        return !NullChecks.isNull(_signature);
    }

    // The current signature is the key owner's own certification of this name.
    public boolean isSelfSigned()
    {
        return hasSignature() && !PacketUtil.isEmpty(_signature);
    }

    public long getCreationTime()
    {
        return (NullChecks.isNull(_signature)) ? PacketUtil.defaultTime()
                : _signature.getTime();
    }

    public int getKeyVersion()
    {
        return (NullChecks.isNull(_signature)) ? 1
                : _signature.getKeyVersion();
    }

    public int getPublicKeyAlgorithm()
    {
        return (NullChecks.isNull(_signature)) ? 2
                : _signature.getKeyType();
    }

    public int getSubpacketCount()
    {
        return _certs.size();
    }

    public Attribute2 getSignature(int index)
    {
        // Valid indices run from 0 to getSubpacketCount() - 1. Anything else raises
        // ProtocolException 508.
        if (index < 0 || index >= _certs.size())
            throw new ProtocolException(508, "Invalid index.");
        return (Attribute2) _certs.get(index);
    }

    public int getTrustLevel(int index)
    {
        // The bounds use _certTrust.size(), which grows in step with _certs through
        // appendSignature.
        if (index < 0 || index >= _certTrust.size())
            throw new ProtocolException(508, "Invalid index.");
        return _certTrust.toBytes()[index];
    }

    public void setTrustLevel(int index, int trust)
    {
        if (index < 0 || index >= _certTrust.size())
            throw new ProtocolException(508, "Invalid index.");
        _certTrust.setByteAt(index, (byte) (trust & 0xFF));
    }

    public String getFingerprint(int index)
    {
        // _tempBuf is reused as scratch space and cleared first, so each call returns only this
        // certificate's hex text.
        _tempBuf.reset();
        PacketUtil.writeHex(getSignature(index).getFingerprint(), 8,
                _tempBuf);
        return _tempBuf.asString();
    }

    // User notes attached to each certificate.
    public String getNote(int index)
    {
        if (index < 0 || index >= _certNotes.size())
            throw new ProtocolException(508, "Invalid index.");
        return _certNotes.getItem(index);
    }

    public void setNote(int index, String value)
    {
        if (index < 0 || index >= _certNotes.size())
            throw new ProtocolException(508, "Invalid index.");
        _certNotes.setItem(index, value);
    }


    /**
     * Get certificates metadata.
     */
    public long getSignatureTime(int index)
    {
        return getSignature(index).getTime();
    }

    public int getSignatureHashAlgorithm(int index)
    {
        return getSignature(index).getHashType();
    }

    public int getSignatureKeyAlgorithm(int index)
    {
        return getSignature(index).getKeyVersion();
    }

    public int getSignatureKeyType(int index)
    {
        return getSignature(index).getKeyType();
    }

    public int getSignatureType(int index)
    {
        return getSignature(index).getSigType();
    }


    public void verifyUserId(PublicKeyPacket key)
    {
        // Verify the user ID.
        if (_stateFlags != 2 && _stateFlags != 4)
        {
            // States 2 and 4 are final here, so later calls return without checking again. With no
            // signature, the state becomes 4 without any check.
            if (NullChecks.isNull(_signature))
                _stateFlags = 4;
            else
            {
                // A failed check throws ProtocolException 119 and leaves the state unchanged, so a
                // later call with another key tries again.
                boolean valid = _signature.verify(key, _id);
                if (!valid)
                    throw new ProtocolException(119, "UserId signature is not valid.");
                _stateFlags = 2;
            }
        }
    }


    // Cloneable
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // The copy is built through setUserId and setSignature on a fresh packet rather than by
        // assigning fields, so the user ID and signature data are copied by those setters.
        UserIdPacket id = new UserIdPacket();
        id.setUserId(_id);
        id.setSignature(_signature, _stateFlags);

        for (int iPos = 0; iPos < _certs.size(); ++iPos)
        {
            Attribute2 packet = new Attribute2();
            Attribute2 other = (Attribute2) _certs.get(iPos);
            packet.setData(other.getData(), other.getLength());
            id._certs.add(packet);
        }

        // Trust bytes and notes are copied after the certificates in the same order, which keeps
        // the clone's three lists index-aligned.
        id._certTrust.setBytes(_certTrust.toBytes(), _certTrust.size());
        for (int iPos = 0; iPos < _certNotes.size(); ++iPos)
            id._certNotes.addPrefix(_certNotes.getItem(iPos),
                    _certNotes.getLength(iPos));
        id._tempBuf.setBytes(_tempBuf.toBytes(), _tempBuf.size());
        return id;
    }


    private UserIdData _id;
    /**
     * 1 means unverified, 2 verified and 4 no signature to verify. setSignature stores whatever
     * state value the caller passes.
     */
    private int _stateFlags;

    /**
     * Further certificates as Attribute2 copies, kept parallel to _certTrust and _certNotes.
     */
    private Vector _certs;
    private Attribute2 _signature;
    private TextBuffer _certTrust;
    private StringList _certNotes;
    private TextBuffer _tempBuf;
};

package JalraTor;

/**
 * Packet tag 7 is set on construction.
 */
class SecretSubkeyPacket extends SecretKeyPacket {


    public SecretSubkeyPacket() {
        super();
        setType(7);
    }


}

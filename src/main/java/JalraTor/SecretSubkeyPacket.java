package JalraTor;

/**
 * Node type 7 is set on construction.
 */
class SecretSubkeyPacket extends SecretKeyPacket {


    public SecretSubkeyPacket() {
        super();
        ((AbstractPacket)this).setType(7);
    }


}

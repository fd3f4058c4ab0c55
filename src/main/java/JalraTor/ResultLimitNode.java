package JalraTor;

/**
 * Node type 7 is set on construction.
 */
class ResultLimitNode extends SecretKeyPacket {


    public ResultLimitNode() {
        super();
        ((AbstractPacket)this).setType(7);
    }


}

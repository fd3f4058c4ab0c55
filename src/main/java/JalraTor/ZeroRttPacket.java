package JalraTor;

class ZeroRttPacket
    extends ProtocolHeader {


    public ZeroRttPacket() {
        // 0xD0 is the first byte written for this kind of packet.
        flags = 0xD0; //208
    }

    @Override
    public int getSize() {
        return 2;
    }

    @Override
    public void writeTo( VarIntBuffer output, PacketContext context ){
        int startPos = output.getPosition();
        this.writeTo( output );
        // The header is written first; encryptPayload then finishes the packet from startPos, using
        // the write state.
        encryptPayload( output, startPos, context.getWriteState() );
        offset = output.getPosition() - startPos;
    }

    @Override
    public void readFrom( VarIntBuffer input, PacketContext context ){
        int startPos = input.getPosition();
        this.readFrom( input );

        parsePayload( input, startPos, context.getReadState() );
        // offset covers everything from the start position, including what parsePayload
        // consumed.
        offset = input.getPosition() - startPos;
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append( "[0-RTT      ] " );
        appendTo( sb );
        sb.append( ", PkNum(" + numericValue + ")" );
        appendItems( sb );
        return sb.toString();
    }
}

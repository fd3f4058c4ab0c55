package JalraTor;

class ZeroRttPacket
    extends ProtocolHeader {


    public ZeroRttPacket() {
        // 0xD0 is the first byte written for this kind of packet.
        headerByte = 0xD0; //208
    }

    @Override
    public int getPacketType() {
        return 2;
    }

    @Override
    public void writeTo( VarIntBuffer output, PacketContext context ){
        int startPos = output.getPosition();
        this.writeTo( output );
        // The header is written first; completeWrite then finishes the packet from startPos, using
        // the write state.
        completeWrite( output, startPos, context.getWriteState() );
        encodedLength = output.getPosition() - startPos;
    }

    @Override
    public void readFrom( VarIntBuffer input, PacketContext context ){
        int startPos = input.getPosition();
        this.readFrom( input );

        completeRead( input, startPos, context.getReadState() );
        // encodedLength covers everything from the start position, including what completeRead
        // consumed.
        encodedLength = input.getPosition() - startPos;
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append( "[0-RTT      ] " );
        appendTo( sb );
        sb.append( ", PkNum(" + numericValue + ")" );
        appendSuffix( sb );
        return sb.toString();
    }
}

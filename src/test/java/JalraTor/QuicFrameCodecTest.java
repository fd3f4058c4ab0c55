package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.Test;

class QuicFrameCodecTest {

	@Test
	void varIntsTakeTheWidthTheirValueNeeds() {
		VarIntBuffer buf = new VarIntBuffer();
		buf.writeVarInt(37);
		buf.writeVarInt(15293);
		buf.writeVarInt(494878333L);
		assertArrayEquals(new byte[] { 0x25, 0x7b, (byte) 0xbd, (byte) 0x9d, 0x7f, 0x3e, 0x7d }, buf.toByteArray());
		VarIntBuffer in = new VarIntBuffer(buf.toByteArray());
		assertEquals(37, in.readVarInt());
		assertEquals(15293, in.readVarInt());
		assertEquals(494878333L, in.readVarInt());
		assertThrows(ProtocolException.class, () -> new VarIntBuffer(new byte[] { 0x7b }).readVarInt());
	}

	@Test
	void parsedFramesKeepTheirFieldsAndAckElicitingRule() {
		VarIntBuffer buf = new VarIntBuffer();
		new StreamFrame(4, 10, 3, new byte[] { 1, 2, 3 }, true).writeTo(buf);
		new MaxDataFrame(70000).writeTo(buf);
		MaxStreamsFrame maxStreams = new MaxStreamsFrame();
		maxStreams.maxStreams = 100;
		maxStreams.writeTo(buf);
		Vector frames = QuicFrame.parseAll(buf.toByteArray());
		assertEquals(3, frames.size());
		assertEquals(100, ((MaxStreamsFrame) frames.get(2)).maxStreams);
		StreamFrame stream = (StreamFrame) frames.get(0);
		assertEquals(4, stream.streamId);
		assertEquals(10, stream.offset);
		assertTrue(stream.isFinished());
		assertArrayEquals(new byte[] { 1, 2, 3 }, stream.data);
		assertEquals(70000, ((MaxDataFrame) frames.get(1)).maximumData);
		assertTrue(stream.isAckEliciting());
		assertFalse(QuicFrame.fromType(0).isAckEliciting());
		assertFalse(QuicFrame.fromType(2).isAckEliciting());
	}

	@Test
	void http3ParseReadsWholeFramesAndWaitsForPartialOnes() {
		SettingsFrame settings = new SettingsFrame();
		settings.setMaxTableCapacity(4096);
		settings.setBlockedStreams(16);
		VarIntBuffer buf = new VarIntBuffer();
		settings.writeTo(buf);
		byte[] wire = buf.toByteArray();
		SettingsFrame read = (SettingsFrame) Http3Frame2.parse(new VarIntBuffer(wire));
		assertEquals(4096, read.getMaxTableCapacity());
		assertEquals(16, read.getBlockedStreams());
		VarIntBuffer partial = new VarIntBuffer(java.util.Arrays.copyOf(wire, wire.length - 1));
		assertEquals(null, Http3Frame2.parse(partial));
		assertEquals(0, partial.getPosition());
		// A parsed frame leaves the buffer, so parsing from the start again reads the next one.
		partial.writeBytes(new byte[] { wire[wire.length - 1], 0x00, 0x01, 0x2a });
		assertTrue(Http3Frame2.parse(partial) instanceof SettingsFrame);
		partial.seek(0);
		assertTrue(Http3Frame2.parse(partial) instanceof Http3Data);
		assertEquals(0, partial.getLength());
	}
}

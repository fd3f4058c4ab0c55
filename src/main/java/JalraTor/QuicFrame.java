/*
 * Models a QUIC frame: fromType maps a type code to a frame subclass, readFrom and writeTo handle
 * the body, and parseAll turns a decrypted payload into a list of frames. Subclasses override the
 * body methods; the base class reads and writes nothing.
 */
package JalraTor;

import java.util.Vector;

class QuicFrame {

	/**
	 * Stays -1 until fromType assigns the wire code.
	 */
	protected int type = -1;

	public int getType() {
		return type;
	}

	/**
	 * Default that subclasses may override; the base always reports true.
	 */
	public boolean isAckEliciting() {
		return true;
	}

	public void readFrom(VarIntBuffer s) {
	}

	public void writeTo(VarIntBuffer buffer) {
	}

	/**
	 * The length is measured by encoding into a scratch buffer, so it always matches what writeTo
	 * writes.
	 */
	public int getSize() {
		VarIntBuffer buf = new VarIntBuffer();
		writeTo(buf);
		return buf.getLength();
	}

	/**
	 * Maps type codes 0 to 30 to frame classes. Any other code yields a plain QuicFrame, whose
	 * readFrom reads nothing.
	 */
	public static QuicFrame fromType(int type) {
		QuicFrame mssg = null;
		switch (type) {
		case 0:
			mssg = new PaddingFrame();
			break;

		case 1:
			mssg = new PingFrame();
			break;

		case 2:
		case 3:
			mssg = new AckFrame();
			break;

		case 4:
			mssg = new ResetStreamFrame();
			break;

		case 5:
			mssg = new StopSendingFrame();
			break;

		case 6:
			mssg = new CryptoFrame();
			break;

		case 7:
			mssg = new NewTokenFrame();
			break;

		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
			mssg = new StreamFrame();
			break;

		case 16:
			mssg = new MaxDataFrame();
			break;

		case 17:
			mssg = new MaxStreamDataFrame();
			break;

		case 18:
		case 19:
			mssg = new MaxStreamsFrame();
			break;

		case 20:
			mssg = new DataBlockedFrame();
			break;

		case 21:
			mssg = new StreamDataBlockedFrame();
			break;

		case 22:
		case 23:
			mssg = new StreamsBlockedFrame();
			break;

		case 24:
			mssg = new NewConnectionIdFrame();
			break;

		case 25:
			mssg = new RetireConnectionIdFrame();
			break;

		case 26:
			mssg = new PathChallengeFrame();
			break;

		case 27:
			mssg = new PathResponseFrame();
			break;

		case 28:
			mssg = new ConnectionCloseFrame(28);
			break;

		case 29:
			mssg = new ConnectionCloseFrame(29);
			break;

		case 30:
			mssg = new HandshakeDoneFrame();
			break;

		default:
			mssg = new QuicFrame();
			break;
		}
		// Set after construction so variants sharing one class keep their exact code, for example
		// 2 or 3 for AckFrame and 8 through 15 for StreamFrame.
		mssg.type = type;
		return mssg;
	}

	/**
	 * Each loop pass consumes one type byte and lets that frame read its own body; an unrecognized
	 * type consumes only its type byte before the next one is read.
	 */
	public static Vector parseAll(byte[] data) {
		Vector v = new Vector();

		VarIntBuffer s = new VarIntBuffer(data);

		while (s.remaining() > 0) {
			QuicFrame p = QuicFrame.fromType(s.readByte());
			p.readFrom(s);
			v.add(p);
		}

		return v;
	}
}

package JalraTor;

import java.io.ByteArrayOutputStream;

/**
 * Takes terminal control sequences out of shell output, so that only the text stays: CSI
 * sequences (ESC [ ... final byte), OSC strings (ESC ] ... BEL or ESC \), other escape sequences,
 * and control bytes other than tab, line feed and carriage return. A sequence may be split across
 * calls: the state carries over.
 */
class TerminalOutputFilter {
	private static final int TEXT = 0;
	private static final int ESCAPE = 1;
	private static final int CSI = 2;
	private static final int OSC = 3;
	private static final int OSC_ESCAPE = 4;
	private static final int ONE_MORE = 5;

	private int state = TEXT;

	public byte[] filter(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		for (int i = 0; i < data.length; i++) {
			int b = data[i] & 0xFF;
			switch (state) {
			case TEXT:
				if (b == 0x1B) {
					state = ESCAPE;
				} else if (b >= 0x20 || b == '\t' || b == '\n' || b == '\r') {
					out.write(b);
				}
				break;
			case ESCAPE:
				if (b == '[') {
					state = CSI;
				} else if (b == ']') {
					state = OSC;
				} else if (b == '(' || b == ')' || b == '*' || b == '+' || b == '#' || b == '%') {
					state = ONE_MORE;
				} else {
					state = TEXT;
				}
				break;
			case CSI:
				if (b >= 0x40 && b <= 0x7E) {
					state = TEXT;
				}
				break;
			case OSC:
				if (b == 0x07) {
					state = TEXT;
				} else if (b == 0x1B) {
					state = OSC_ESCAPE;
				}
				break;
			case OSC_ESCAPE:
				state = b == '\\' ? TEXT : OSC;
				break;
			default:
				state = TEXT;
				break;
			}
		}
		return out.toByteArray();
	}
}

/*
 * Splits text into lines of the dialect's maximum length by flushing once the count reaches it.
 * With no segment set, the first two characters written are passed to the dialect as its name.
 */
package JalraTor;

public class WrappingFormatter extends TextFormatter {
	private int maxLineLength;
	private int breakLength;
	private AbstractEdiDialect source;

	public WrappingFormatter(AbstractEdiDialect source) {
		this.source = source;
		maxLineLength = this.source.getMaxLineLength();
		breakLength = -1;
	}

	@Override
	public void setSegment(Segment2 segment) {
		super.setSegment(segment);
		// A segment's total length overrides the break rule until the next flush resets
		// breakLength to -1.
		if (segment != null)
			breakLength = segment.getTotalLength();
	}

	@Override
	public void finish() throws ProtocolException {
		if ((getLevel() == 1) && (getCount() > 0)) {
			writeChar('\n');
		}

		super.finish();
	}

	@Override
	protected boolean isBreakChar(char ch) {
		if (breakLength > 0)
			return (getCount() == breakLength);

		return super.isBreakChar(ch);
	}

	@Override
	protected boolean isIgnored(char ch) {
		return false;
	}

	@Override
	protected void append(IntPair2 position, char ch) {
		super.append(position, ch);

		if (getCount() == maxLineLength) {
			flush(position, false);
		}
	}

	@Override
	protected void flush(IntPair2 position, boolean eof) {
		breakLength = -1;
		super.flush(position, eof);
	}

	@Override
	protected void writeChar(char ch) {
		super.writeChar(ch);
		if (source != null) {
			// Fires only when the second character is written while no segment is set.
			if ((getSegment() == null) && (getCount() == 2)) {
				source.setName(getText());
				emit(source);
			}
		}
	}
}

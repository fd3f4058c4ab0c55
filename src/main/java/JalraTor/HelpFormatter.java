/*
 * Prints a usage text to standard output: the command-line syntax, a two-column option table and
 * an optional footer, each wrapped to width. printOptions builds the table in two passes over the
 * sorted options. Every line goes through appendWrapped, which breaks text at positions chosen by
 * findWrapPos and indents continuation lines. The public width, padding, newline and prefix fields
 * are read at print time, so changes made before printHelp take effect.
 */
package JalraTor;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

public class HelpFormatter
{
	public static final int DEFAULT_WIDTH = 100;
	public static final int DEFAULT_LEFT_PAD = 1;
	public static final int DEFAULT_DESC_PAD = 3;
	public static final String SHORT_PREFIX = "-";
	public static final String LONG_PREFIX = "--";
	public int width = 100;
	public int leftPad = 1;
	public int descPad = 3;
	public String newline = StringUtils3.getSystemProperty("line.separator", "\r\n");
	public String shortPrefix = "-";
	public String longPrefix = "--";
	private Comparator comparator = new OptionComparator();

	public void printHelp(String cmdLineSyntax, CommandOptions options)
	{
		// The footer passed here is empty, so only the syntax and the options print.
		printHelpImpl(this.width, cmdLineSyntax, options, "");
	}
	
	private void printHelpImpl(int width, String cmdLineSyntax, CommandOptions options, String footer)
	{
		// The writer wraps System.out and is flushed but not closed, so the stream stays open.
		PrintWriter pw = new PrintWriter(System.out);
		printSections(pw, width, cmdLineSyntax, options, this.leftPad, this.descPad, footer);
		pw.flush();
	}

	private void printSections(PrintWriter pw, int width, String cmdLineSyntax, CommandOptions options, int leftPad, int descPad, String footer)
	{
		if (!StringUtils3.isNullOrEmpty(cmdLineSyntax)) {
			printWrappedText(pw, width, cmdLineSyntax);
		}
		printOptions(pw, width, options, leftPad, descPad);
		if (!StringUtils3.isNullOrEmpty(footer)) {
			printWrappedText(pw, width, footer);
		}
	}

	private void printOptions(PrintWriter pw, int width, CommandOptions options, int leftPad, int descPad)
	{
		StringBuffer sb = new StringBuffer();
		
		String lpad = createPadding(leftPad);
		String dpad = createPadding(descPad);
		int max = 0;
		Vector prefixList = new Vector();
		
		Vector optList = options.getOptionList();
		// Sorts the vector returned by getOptionList in place, by name ignoring case.
		Collections.sort(optList, this.comparator);
		Iterator it = optList.iterator();
		while (it.hasNext())
		{
			CommandParameter option = (CommandParameter)it.next();
			
			StringBuffer optBuf = new StringBuffer(8);
			if (option.getLongName() == null) {
				// Options with no long name get three extra spaces before the short prefix.
				optBuf.append(lpad).append("   " + this.shortPrefix).append(option.getShortName());
			} else {
				optBuf.append(lpad).append(this.longPrefix).append(option.getLongName());
				if (option.hasShortName()) {
					optBuf.append(',').append(this.shortPrefix).append(option.getShortName());
				}
			}
			if (option.isPositional()) {
				if (option.hasValueName()) {
					optBuf.append(" <").append(option.getValueName()).append(">");
				}
				else {
					optBuf.append(' ');
				}
			}
			prefixList.add(optBuf);
			// max ends as the width of the widest prefix, which sets the column where descriptions
			// start.
			max = optBuf.length() > max ? optBuf.length() : max;
		}
		int x = 0;
		
		it = optList.iterator();
		while (it.hasNext())
		{
			CommandParameter option = (CommandParameter)it.next();
			// prefixList holds the prefixes in the same sorted order, so x pairs each prefix with
			// its option.
			StringBuffer optBuf = new StringBuffer(prefixList.get(x++).toString());
			if (optBuf.length() < max) {
				optBuf.append(createPadding(max - optBuf.length()));
			}
			optBuf.append(dpad);
			
			// Continuation lines of a description indent to its column; for example, a widest
			// prefix of 12 and a descPad of 3 put descriptions at column 15.
			int nextLineTabStop = max + descPad;
			if (option.getDescription() != null) {
				optBuf.append(option.getDescription());
			}
			appendWrapped(sb, width, nextLineTabStop, optBuf.toString());
			sb.append(this.newline);
		}
		// println adds a line break after the last option's own newline, leaving a blank line.
		pw.println(sb.toString());
	}

	private void printWrappedText(PrintWriter pw, int width, String text)
	{
		printWrappedLine(pw, width, 0, text);
	}

	private void printWrappedLine(PrintWriter pw, int width, int indent, String text)
	{
		StringBuffer sb = new StringBuffer(text.length());
		appendWrapped(sb, width, indent, text);
		
		pw.println(sb.toString());
	}

	private StringBuffer appendWrapped(StringBuffer sb, int width, int nextLineTabStop, String text)
	{
		int pos = findWrapPos(text, width, 0);
		if (pos == -1)
		{
			sb.append(stripTrailing(text));
			
			return sb;
		}
		sb.append(stripTrailing(text.substring(0, pos))).append(this.newline);
		// A tab stop at or beyond width would leave no room for text, so it drops to 1.
		if (nextLineTabStop >= width) {
			nextLineTabStop = 1;
		}
		String padding = createPadding(nextLineTabStop);
		for (;;)
		{
			// Each pass drops the text already emitted, trims the rest and indents it again.
			text = padding + text.substring(pos).trim();
			pos = findWrapPos(text, width, 0);
			if (pos == -1)
			{
				sb.append(text);
				
				return sb;
			}
			// When the only space within width is the last padding space, a long word would
			// produce empty lines forever; cutting at width breaks the word instead.
			if ((text.length() > width) && (pos == nextLineTabStop - 1)) {
				pos = width;
			}
			sb.append(stripTrailing(text.substring(0, pos))).append(this.newline);
		}
	}

	private int findWrapPos(String text, int width, int startPos)
	{
		int endPos;
		// A newline or tab within the first width+1 characters forces a break just after it.
		if (((endPos = text.indexOf('\n', startPos)) != -1) && (endPos <= width)) {
			return endPos + 1;
		}
		if (((endPos = text.indexOf('\t', startPos)) != -1) && (endPos <= width)) {
			return endPos + 1;
		}
		// Text that fits returns -1, meaning no break.
		if (startPos + width >= text.length()) {
			return -1;
		}
		int pos;
		char c;
		// Example: width 10 on "hello world again" scans back from index 10 to the space at 5, so
		// the line is "hello".
		for (pos = startPos + width; (pos >= startPos) && 
			((c = text.charAt(pos)) != ' ') && (c != '\n') && (c != '\r'); pos--) {
		}
		if (pos > startPos) {
			return pos;
		}
		// With no space in range, the break moves to the first space after width and the line
		// overflows; if there is no space at all, the result is -1.
		for (pos = startPos + width; (pos < text.length()) && 
			((c = text.charAt(pos)) != ' ') && (c != '\n') && (c != '\r'); pos++) {
		}
		return pos == text.length() ? -1 : pos;
	}

	private String createPadding(int len)
	{
		StringBuffer sb = new StringBuffer(len);
		for (int i = 0; i < len; i++) {
			sb.append(' ');
		}
		return sb.toString();
	}

	private String stripTrailing(String input)
	{
		if ((input == null) || (input.length() == 0)) {
			return input;
		}
		int i = input.length();
		for (; (i > 0) && (Character.isWhitespace(input.charAt(i - 1))); i--) {}
		
		return input.substring(0, i);
	}

	class OptionComparator
	implements Comparator
	{
		private OptionComparator() {}

		@Override
		public int compare(Object o1, Object o2)
		{
			CommandParameter option1 = (CommandParameter)o1;
			CommandParameter option2 = (CommandParameter)o2;
			
			// Ordering is by getName(), ignoring case.
			return option1.getName().compareToIgnoreCase(option2.getName());
		}
	}
}

/*
 * Steps a regex Matcher through a fixed input string and builds replaced text. It keeps the
 * current match's bounds and the end of the previous match, so the text between matches can be
 * read. Construction and reset both rewind the matcher and try the first match at once.
 */
package JalraTor;

import java.util.regex.Matcher;

public class RegexScanner {
    public RegexScanner(String s, Matcher m) {
         input = s;
         matcher = m;
         reset();
    }
    

    public boolean hasMatch() {
        return found;
    }

    /**
     * Bounds change only on success, so after the final failed search they still describe the last
     * match.
     */
    public boolean findNext() {
        boolean err = false;

         if (matcher != null) {
            err = matcher.find();

            if (err) {
                prevEnd = matchEnd;
                matchStart = matcher.start();
                matchEnd = matcher.end();
           }
         }

         return err;
    } 

    public boolean isMatched() {
        return found;
    }

    public boolean isGroupEmpty(int index) {
        String str = group(index);
        return (str == null || str.length() == 0);
    }


    public String group(int index) {
        return matcher.group(index);
    }

    public String groupNamed(String name) {
        return matcher.group(name);
    }

    public void appendReplacement(StringBuffer buf, String rp) {
        matcher.appendReplacement(buf, rp);
    }

    /**
     * Requires a current match, since Matcher.appendReplacement throws without one. The result is
     * the text up to and including the replaced match, followed by everything after it.
     */
    public String replaceFirst(String rp) {
        StringBuffer buf = new StringBuffer();
        appendReplacement(buf, rp);
        buf.append(textAfterLastMatch());
        return buf.toString();
    }


    public void reset() {
        if (matcher != null) {
            matcher.reset();
        }
 
        matchStart = 0;
        matchEnd = 0;
        prevEnd = 0;

        found = findNext();
    }

    public String textBeforeMatch() {
        return input.substring(prevEnd, matchStart);
    }

    public String textAfterLastMatch() {
        return input.substring(matchEnd);
    }

    /**
     * Starts from the first match, so earlier findNext calls have no effect. With no match,
     * matchEnd stays 0 and the whole input is copied. The closing reset returns the scanner to its
     * first match.
     */
    public void appendAllReplacements(StringBuffer buf, String rp) {
        reset();

        if (found) {
            do {
                appendReplacement(buf, rp);
            }
            while (findNext());
        }

        // append the last part of text
        buf.append(textAfterLastMatch()); 

        reset();
    }

    public String replaceAll(String rp) {
        StringBuffer buf = new StringBuffer();
        appendAllReplacements(buf, rp);
        return buf.toString();
    }



    
    private Matcher matcher = null;
    private int matchStart = 0;
    private int matchEnd = 0;
    private int prevEnd = 0;
    private boolean found = false; // whether the first findNext() after reset() succeeded.
    private String input = "";

}

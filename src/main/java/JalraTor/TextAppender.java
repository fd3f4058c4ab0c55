/*
 * Two-method contract that accepts a StringBuilder of text, optionally with an encoding name.
 */
package JalraTor;

public interface TextAppender 
{
    void append(StringBuilder data);
    
    void append(StringBuilder data, String encoding);
}

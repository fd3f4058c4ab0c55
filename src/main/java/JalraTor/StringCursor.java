/*
 * Splits a string into tokens on a single delimiter character, colon by default, treating
 * delimiters inside double quotes as ordinary characters and keeping the quotes in the token.
 * position marks the start of the current token and tokenLength its length plus the consumed
 * delimiter, so each nextToken call starts where the last ended. setInput must run before
 * nextToken or remainingText.
 */
package JalraTor;

class StringCursor {
   private char delimiter;
   private String text;
   private int position;
   private int tokenLength;

   public StringCursor() {
      this.delimiter = ':';
      this.position = 0;
      this.tokenLength = 0;
   }

   public void setInput(String input) {
      this.position = 0;
      this.tokenLength = 0;
      this.text = input;
   }

   public void setDelimiter(char delim) {
      this.delimiter = delim;
   }

   public boolean hasMoreTokens() {
      if (StringUtils3.isNullOrEmpty(this.text)) {
         return false;
      } else {
         // True while unread characters remain; a trailing delimiter leaves none, so "a:" yields
         // only "a".
         return this.position + this.tokenLength < this.text.length();
      }
   }

   public String nextToken() {
      String ret = "";
      boolean escaped = false;
      // Steps past the previous token and its delimiter.
      this.position += this.tokenLength;

      // delimiters inside double quotes do not end a token
      for(this.tokenLength = 0; this.position + this.tokenLength < this.text.length(); ++this.tokenLength) {
         char ch = this.text.charAt(this.position + this.tokenLength);
         if (ch == '"') {
            escaped = !escaped;
         }

         if (ch == this.delimiter && !escaped) {
            // Two delimiters in a row give an empty token "" rather than being skipped.
            if (this.tokenLength > 0) {
               ret = this.text.substring(this.position, this.position + this.tokenLength);
            }

            // Counting the delimiter in tokenLength makes the next call begin after it; for
            // a:"b:c":d the tokens are a, "b:c" and d.
            ++this.tokenLength;
            return ret;
         }
      }

      if (this.tokenLength > 0) {
         ret = this.text.substring(this.position, this.position + this.tokenLength);
      }

      return ret;
   }

   public String remainingText() {
      // Returns the text after the last token and its delimiter, or "" once everything is
      // consumed.
      return this.position + this.tokenLength < this.text.length() ? this.text.substring(this.position + this.tokenLength) : "";
   }
}

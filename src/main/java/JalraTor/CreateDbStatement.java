/*
 * Parses and holds a statement that defines either a database or a user: its kind, target name, an
 * optional IF EXISTS flag and a list of named options. The parsing constructor consumes tokens
 * from the SqlTokenizer in order. It fails with a malformed-SQL error on an unexpected first token
 * or an empty name. A user's password is stored as the PASSWORD option, so callers read every
 * setting through findOption or getOptionNames whatever the kind.
 */
package JalraTor;

import cdata.sql.ISqlQueryVisitor;
import cdata.sql.SqlCollection;
import cdata.sql.SqlStatement;
import cdata.sql.SqlToken;
import cdata.sql.SqlTokenizer;

import java.util.ArrayList;
import java.util.List;

final class CreateDbStatement extends SqlStatement {
   private ScopeLevel kind;
   private String name;
   private boolean ifExists = false;
   private SqlCollection<NameValue2> options = new SqlCollection<>();
   public static final String OPTION_VERSION = "VERSION";
   public static final String OPTION_DBURL = "DBURL";
   public static final String OPTION_PASSWORD = "PASSWORD";

   public CreateDbStatement() {
      super(null);
   }

   /**
    * Expects the next token to be DATABASE or USER. Example: DATABASE IF EXISTS db1 VERSION = 2,
    * DBURL = x yields kind DATABASE, ifExists true, name db1 and the options VERSION and DBURL.
    */
   public CreateDbStatement(SqlTokenizer parser) throws Exception {
      super(null);
      SqlToken token = parser.NextToken();
      if (token.equals("DATABASE")) {
         this.kind = ScopeLevel.DATABASE;
      } else {
         if (!token.equals("USER")) {
            throw parser.MalformedSql(ErrorFactory4.format("Unknown token {0} encountered during parsing at position {1}", new Object[]{token.Value, parser.currentPosition()}));
         }

         this.kind = ScopeLevel.USER;
      }

      token = parser.NextToken();
      if (token.equals("IF")) {
         // IF must be followed by EXISTS, and the name is then the token after it.
         parser.EnsureNextToken("EXISTS");
         token = parser.NextToken();
         this.ifExists = true;
      }

      if (token.IsEmpty()) {
         throw parser.MalformedSql(ErrorFactory4.format("Unknown token {0} encountered during parsing at position {1}", new Object[]{token.Value, parser.currentPosition()}));
      } else {
         this.name = token.Value;
         NameValue2 nv;
         if (this.kind == ScopeLevel.USER) {
            nv = new NameValue2();
            nv.name = "PASSWORD";
            // Unless IDENTIFIED follows the user name at once, the host part is skipped: one token
            // such as "@localhost", or "@" and the host token that follows it.
            if (!parser.LookaheadToken2().equals("IDENTIFIED") && parser.NextToken().Value.equals("@")) {
               parser.NextToken();
            }

            parser.EnsureNextToken("IDENTIFIED");
            parser.EnsureNextToken("BY");
            // The single token after BY becomes the password value.
            nv.value = parser.NextToken().Value;
            this.options.add(nv);
         } else {
            // comma-separated list of NAME = value pairs
            while (true) {
               NameValue2 option = new NameValue2();
               token = parser.NextToken();
               // VERSION is matched ignoring case and stored in upper case; other option names
               // keep the spelling they were written with.
               if (StringUtils3.equalsIgnoreCase("VERSION", token.Value)) {
                  option.name = "VERSION";
               } else {
                  option.name = token.Value;
               }

               parser.EnsureNextToken("=");
               option.value = parser.NextToken().Value;
               this.options.add(option);
               // The loop reads one NAME = value pair before looking for a comma, so the database
               // form takes at least one option. A lookahead other than a comma ends parsing and
               // leaves that token unread.
               if (!parser.LookaheadToken2().equals(",")) {
                  return;
               }

               parser.NextToken();
            }
         }
      }
   }

   public boolean isIfExists() {
      return this.ifExists;
   }

   public ScopeLevel getKind() {
      return this.kind;
   }

   public String getName() {
      return this.name;
   }

   /**
    * Returns the first option whose name matches ignoring case, or null; when names repeat, later
    * entries are never returned.
    */
   public NameValue2 findOption(String name) {
      for (NameValue2 option : this.options) {
         if (StringUtils3.equalsIgnoreCase(option.name, name)) {
            return option;
         }
      }

      return null;
   }

   public List<String> getOptionNames() {
      ArrayList<String> names = new ArrayList<>();

      for (NameValue2 nv : this.options) {
         names.add(nv.name);
      }

      return names;
   }

   @Override
   public void accept(ISqlQueryVisitor visitor) throws Exception {
   }

   @Override
   public Object clone() {
      // Fills an instance made by the empty constructor, and gives the copy the collection
      // returned by SqlCollection.clone.
      CreateDbStatement result = new CreateDbStatement();
      result.kind = this.kind;
      result.name = this.name;
      result.ifExists = this.ifExists;
      result.options = (SqlCollection)this.options.clone();
      return result;
   }
}

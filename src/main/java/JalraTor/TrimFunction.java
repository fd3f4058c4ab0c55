package JalraTor;

public class TrimFunction extends NamespaceFormatter implements SqlNameMapper {
   private static final TrimFormatter trimmer = new TrimFormatter();

   @Override
   public String describe() {
      return "<rsb:info title='TRIM(character_expression)' desc='Returns the character expression with leading and trailing blanks removed.'><ns prefix=SqlString         name=http://www.rssbus.com/formatters/string /><input name='character_expression' desc='The character expression.' req='true'/><output desc='The character expression with leading and trailing blanks removed.'/></rsb:info>";
   }

   @Override
   public String format3(String[] args) throws ConnectorException {
      // A null args array throws a NullPointerException instead of the parameter count error.
      if(args.length != 1) {
         throw ErrorFactory4.createError(StringUtils3.nameOf(this), "You must set one parameter.", new Object[0]);
      } else {
         // An empty character list is passed, so the helper's default blank set applies.
         return trimmer.formatSingle(args[0], new String[0]);
      }
   }
}

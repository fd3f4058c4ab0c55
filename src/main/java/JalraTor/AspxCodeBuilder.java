/*
 * Declares a source builder that reports its language name as ASPX.
 */
package JalraTor;

class AspxCodeBuilder extends SourceBuilder {
   @Override
   public String languageName() {
      return "ASPX Code Builder";
   }
}

/*
 * Declares one string-to-string mapping applied to query text.
 */
package JalraTor;

interface StringMapper
{
  public abstract String map(String query);
}

/*
 * Maps one name to another, one string at a time.
 */
package JalraTor;

interface NameMapper {
    public String map(String name);
}

/*
 * Three boolean flags, all true until a caller clears one.
 */
package JalraTor;

class FlagSet {
    public boolean primary = true;
    public boolean secondary = true;
    public boolean tertiary = true;
}

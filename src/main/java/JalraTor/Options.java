/*
 * Mutable flags: enabled is on by default, and verbose, strict and debug are off.
 */
package JalraTor;

class Options
{
  public boolean enabled = true;
  public boolean verbose = false;
  public boolean strict = false;
  public boolean debug = false;
}

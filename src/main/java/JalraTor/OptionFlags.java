/*
 * Plain holder of four flags: trustAll and checkHost start true, while strict and verbose start
 * false.
 */
package JalraTor;

class OptionFlags
{
    public boolean trustAll;
    public boolean checkHost;
    public boolean strict;
    public boolean verbose;
    
    OptionFlags() {
        this.trustAll = true;
        this.checkHost = true;
        this.strict = false;
        this.verbose = false;
    }
}

/*
 * A TextBuffer that also carries an enabled flag, set to true for every new instance.
 */
package JalraTor;

public class ConfigFlags extends TextBuffer
{
    private boolean enabled;
    
    public ConfigFlags() {
        this.enabled = true;
    }
}

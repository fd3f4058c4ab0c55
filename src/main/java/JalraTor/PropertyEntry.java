/*
 * Plain holder for one property's name, value, label, type and position.
 */
package JalraTor;

class PropertyEntry
{
    public String name;
    public String value;
    public String label;
    public String type;
    public int position;
}

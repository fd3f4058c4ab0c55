package JalraTor;

/**
 * Name and value are each held in a TextBuffer.
 */
public class KeyValuePair implements Cloneable
{
   // Members

   private TextBuffer name = new TextBuffer();
   private TextBuffer value = new TextBuffer();

   // Constructors

   public KeyValuePair()
   {
   }

   public KeyValuePair(String name, String value)
   {
      this.name.setText(name);
      this.value.setText(value);
   }

   // Accessors

   public String getName()
   {
      return this.name.getText();
   }

   public void setName(String value)
   {
      this.name.setText(value);
   }

   public String getValue()
   {
      return this.value.getText();
   }

   public void setValue(String value)
   {
      this.value.setText(value);
   }

   // Methods

   @Override
   public Object clone() throws CloneNotSupportedException
   {
      // The copy shares the same TextBuffer objects, so changing the clone's name or value also
      // changes the original.
      return super.clone();
   }
}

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

   /**
    * The name and value are copied into new TextBuffers, so setters on either leave the other alone.
    */
   @Override
   public Object clone() throws CloneNotSupportedException
   {
      KeyValuePair copy = (KeyValuePair) super.clone();
      copy.name = new TextBuffer().append(this.name);
      copy.value = new TextBuffer().append(this.value);
      return copy;
   }
}

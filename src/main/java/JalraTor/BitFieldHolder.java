/*
 * An AMQP value built with tag 24 and flags 192. Its single element, slot 0, holds a Symbol.
 */
package JalraTor;

class BitFieldHolder extends AmqpValue {
   public void setValue(Symbol value) {
      this.setElement(value, 0);
   }

   public Symbol getValue() {
      MessageBase raw = this.getElementValue(0);
      return Symbol.wrap(raw);
   }

   public BitFieldHolder() {
      this.setTag(createTag(24L));
      this.setFlags(192);
   }
}

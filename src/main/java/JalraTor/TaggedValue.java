/*
 * Message preset to tag 23 and class 192, exposing its first value as a Symbol.
 */
package JalraTor;

class TaggedValue extends MessageBase {

    public Symbol getPrimitive() {
        return Symbol.wrap(valueAt(0));
    }
    
    public TaggedValue() {
        this.setValue(tagOf(23L));
        this.setClass(192);
    }
}

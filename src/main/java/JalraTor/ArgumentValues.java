/*
 * Returns argument values as strings through two nested readArray calls.
 */
package JalraTor;

 class ArgumentValues extends AmqpValue {
    public ArgumentValues() {
    }
    
    public String[] getValues() {
    	return this.readArray(this.readArray(0));
    }

}

/*
 * Holds a fixed string and returns it unchanged as both its value and its string form.
 */
package JalraTor;

class LiteralText extends ValueHolder2 {
	private String text;
	public LiteralText(String instanceString){
		text = instanceString;
	}
	@Override
	public String getValue() {
		return text;
	}

  @Override
  public String toString(){
    return text;
  }
}

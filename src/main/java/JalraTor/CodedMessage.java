package JalraTor;

/**
 * Holds a numeric code and its text; both are set once and never change.
 */
class CodedMessage {
	private String text;
	private int code;

	public CodedMessage(int cod, String txt) {
		code = cod;
		text = txt;
	}

    public int getCode() {
		return code;
	}
	public String getText() {
		return text;
	}
}

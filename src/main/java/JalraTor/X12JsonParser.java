package JalraTor;

/**
 * The JSON form of an X12 document: the interchange, its functional groups and transaction sets
 * are JSON objects whose members are named by the tags below, and EdiParseState walks them with
 * this dialect's envelope segments.
 */
class X12JsonParser extends X12Parser {

	public String headerTag = "meta";
	public String controlTag = "control";
	public String typeTag = "type";
	public String valueTag = "value";
	public String nameTag = "name";
	public String skipTag = "comment";
	public String functionalGroupTag = "functionalGroups";
	public String transactionSetTag = "transactionSets";
	public String segmentsTag = "segments";

	private String jsonElementPrefix = "";
	private boolean outputCommentsToJson = true;

	public X12JsonParser() {
		super(true);
	}

	@Override
	public int getDialectId() {
		return 6;
	}

	/**
	 * The dialect whose keywords tell which segments belong to the interchange, a functional group
	 * or a transaction set.
	 */
	public AbstractEdiDialect getSegmentIndex() {
		return this;
	}

	public void setJsonElementPrefix(String value) {
		jsonElementPrefix = (value == null) ? "" : value;
	}

	public void setOutputCommentsToJson(boolean value) {
		outputCommentsToJson = value;
	}
}

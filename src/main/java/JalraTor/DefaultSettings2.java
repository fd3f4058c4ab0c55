package JalraTor;

@SuppressWarnings("serial")
class DefaultSettings2 extends  TypedValue2 {

	public DefaultSettings2() {
		initWithFlag(0x20, 4, false);
		this.depth = 3;
	}

}

package JalraTor;

class DefaultChannel extends DynamicBindingFunction {

	public DefaultChannel() {
		// Binds the function to the default kind.
		super();
	}

}

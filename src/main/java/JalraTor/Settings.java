package JalraTor;

/**
 * Plain holder; strings start empty and data starts as TextConstants.EMPTY_BYTES, not null.
 */
class Settings {
	public Certificate3 source = null;
	public byte[] data = TextConstants.EMPTY_BYTES;
	public String name = "";
	public String label = "";
	public String prefix = "";
	public String suffix = "";
}

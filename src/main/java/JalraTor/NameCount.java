package JalraTor;

/**
 * A name paired with a mutable count; both fields are public and set directly.
 */
class NameCount
{
	public String name;

	/// <summary>
	/// Count of items.
	/// </summary>
	public int count;

	/// <summary>
	/// Create a NameCount given a name and a count.
	/// </summary>
	public NameCount(String name,
		int count)
	{
		this.name = name;
		this.count = count;
	}
}

package JalraTor;

class NullChecks
{
	public static boolean isNull(Object value)
	{
		return value == null;
	}
}

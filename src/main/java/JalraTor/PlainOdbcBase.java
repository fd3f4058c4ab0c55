package JalraTor;

/**
 * Adds nothing to BodyCodec; it exists only as a distinct type.
 */
class PlainOdbcBase
	extends BodyCodec
{
}

package JalraTor;

/**
 * Adds nothing to BodyCodec; it exists only as a distinct type.
 */
class DerVersion
	extends BodyCodec
{
}

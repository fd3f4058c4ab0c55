package JalraTor;

/**
 * Adds nothing to Asn1Integer; it exists only as a distinct type.
 */
class DerVersion
	extends Asn1Integer
{
}

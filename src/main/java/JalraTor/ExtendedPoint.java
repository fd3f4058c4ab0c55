package JalraTor;

/**
 * A point of Ed25519 in extended coordinates: X, Y, Z and T = XY/Z.
 */
class ExtendedPoint
{
	public NodeList first = new NodeList();
	public NodeList second = new NodeList();
	public NodeList third = new NodeList();
	public NodeList fourth = new NodeList();
}

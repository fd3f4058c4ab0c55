package JalraTor;

class BufferSet
{
	public NodeList first = new NodeList();
	public NodeList second = new NodeList();
	public NodeList third = new NodeList();
	public NodeList fourth = new NodeList();
}

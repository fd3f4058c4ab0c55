package JalraTor;

/**
 * Marker subtype with no behaviour of its own beyond its parent.
 */
class DerSequenceSubtype extends AlgorithmIdentifier
{
}

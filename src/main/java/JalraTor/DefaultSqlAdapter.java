/*
 * Subclass of AlgorithmIdentifier that declares no members of its own.
 */
package JalraTor;

class DefaultSqlAdapter extends AlgorithmIdentifier {
}

/*
 * An abstract subtype of BlockCipherBase that adds no members of its own.
 */
package JalraTor;

public abstract class SymmetricCipher extends BlockCipherBase {}

package JalraTor;

/**
 * Base for cloneable types; package-private constructor keeps subclasses in this package.
 */
public abstract class AbstractCloneable implements Cloneable {

    AbstractCloneable() {
    }
}

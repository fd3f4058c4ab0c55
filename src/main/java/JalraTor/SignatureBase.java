package JalraTor;

/**
 * Declares no members of its own beyond those it inherits.
 */
public abstract class SignatureBase extends AbstractKeyParameters
{
}

package JalraTor;

/**
 * Returns the argument unchanged, ignoring the settings.
 */
class IdentityTransformer implements Invocable {
    @Override
    public Object invoke(Object arg, ConnectionSettings6 ds) throws Exception {
        return arg;
    }
}

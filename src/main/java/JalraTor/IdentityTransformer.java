/*
 * Returns the argument unchanged and ignores the write options.
 */
package JalraTor;

class IdentityTransformer implements Invocable {
    @Override
    public Object invoke(Object arg, WriteOptions ds) throws Exception {
        return arg;
    }
}

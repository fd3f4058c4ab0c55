package JalraTor;

/**
 * Adds nothing to FileLastModifiedFunction.
 */
public class FileMtimeFunction extends FileLastModifiedFunction {
}

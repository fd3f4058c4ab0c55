/*
 * Interface that adds nothing to MetadataSink2 beyond a distinct type.
 */
package JalraTor;

public interface ResultHandler2 extends MetadataSink2 {

}

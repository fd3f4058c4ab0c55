/*
 * A condition type whose select call, given a reset flag, returns a selector.
 */
package JalraTor;

interface NodeSelector extends Condition2 {
    NodeSelector select(boolean reset);
}

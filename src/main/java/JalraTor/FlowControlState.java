/*
 * Holds a credit count and a blocked flag; new instances start unblocked.
 */
package JalraTor;

class FlowControlState {
    int credit;
    boolean blocked;

    FlowControlState(int credit) {
        this.blocked = false;
        this.credit = credit;
    }
}

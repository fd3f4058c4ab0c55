/*
 * Counter with a limit of 3 for kind 1, else 1.
 */
package JalraTor;

class FrameState {
  public int kind = 0;
  public int count = 0;
  public int limit = 1;

  public FrameState(int kind) {
    this.kind = kind;
    if (kind == 1) {
      limit = 3;
    }
  }
}

package JalraTor;

/**
 * stepsRemaining is how many steps are left after this one.
 */
interface StepCallback
  {
  /**
  Called when a step is complete.
  */
  public void onStep( long stepsRemaining, int callMask );
  }

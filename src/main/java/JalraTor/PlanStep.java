package JalraTor;

/**
 * One step of the work on a statement, taken in a context of type T. A statement's resolver is
 * itself a step (BaseResolver); a PlanVisitor builds its result from the steps that it is handed.
 */
public interface PlanStep<T> {
}

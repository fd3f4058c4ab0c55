package JalraTor;

/**
 * How far a condition may be pushed to the data source, from least to most: a condition only
 * takes part in a pass whose level it reaches.
 */
public enum PushdownLevel {
	Inactive,
	ValuePropagation,
	Optimized
}

package JalraTor;

import cdata.sql.JoinType;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings that the query engine runs a session's queries with. DEFAULT is the one that the
 * engine is built with: no default row limit for joins, no limit-table planning, slices run one
 * after another, ten to a group, and cancelling goes through the engine's own flag. Only the
 * buffer size is set, from the connection's page size.
 */
public class LimitSettings {
	public static final LimitSettings DEFAULT = new LimitSettings();

	/**
	 * The rows buffered from a sliced result that does not report its page size.
	 */
	public static final int DEFAULT_MAX_ROWS = 5000;

	private int maxBufferSize = -1;
	private final boolean nativeCancel = false;
	private final boolean poolingEnabled = false;
	private final boolean mergeDisabled = false;
	private final int defaultLimit = 0;
	private final List<JoinType> joinTypes = new ArrayList<JoinType>();
	private final int subQueryRowLimit = 0;
	private final boolean planningEnabled = false;
	private final boolean async = false;
	private final int maxSlices = 10;

	public void setMaxBufferSize(int maxBufferSize) {
		this.maxBufferSize = maxBufferSize;
	}

	/**
	 * The rows that a join buffers from one source; DEFAULT_MAX_ROWS when the connection set none.
	 */
	public int getMaxBufferSize() {
		return maxBufferSize > 0 ? maxBufferSize : DEFAULT_MAX_ROWS;
	}

	public boolean supportsNativeCancel() {
		return nativeCancel;
	}

	public boolean isPoolingEnabled() {
		return poolingEnabled;
	}

	public boolean isMergeDisabled() {
		return mergeDisabled;
	}

	public boolean hasDefaultLimit() {
		return defaultLimit > 0;
	}

	public int getDefaultLimit() {
		return defaultLimit;
	}

	/**
	 * The joins that the default limit applies to.
	 */
	public List<JoinType> getJoinTypes() {
		return joinTypes;
	}

	/**
	 * The most rows read from a sub-query; zero or less reads them all.
	 */
	public int getSubQueryRowLimit() {
		return subQueryRowLimit;
	}

	public boolean isPlanningEnabled() {
		return planningEnabled;
	}

	public boolean isAsync() {
		return async;
	}

	/**
	 * The most slices run as one group; zero or less puts them all in one.
	 */
	public int getMaxSlices() {
		return maxSlices;
	}
}

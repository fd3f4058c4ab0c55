package JalraTor;

import cdata.sql.IMultipleResultSet;
import cdata.sql.IResultSet;
import cdata.sql.ISPResultSet;
import cdata.sql.SpParameterInfo;

/**
 * Forwards multi-result and stored procedure calls to the wrapped result set and records usage for
 * them when telemetry is enabled.
 */
class MultiResultSetWrapper extends TelemetryResultSet implements IMultipleResultSet, ISPResultSet {

	protected MultiResultSetWrapper(ExtendedDataConnection conn, IResultSet ir, UsageReporter usageMonitor) {
		super(conn, ir, usageMonitor);
	}

	@Override
	public boolean nextResult() throws Exception {
		boolean fResult = (this.resultSet instanceof IMultipleResultSet) && ((IMultipleResultSet) this.resultSet).nextResult();

		if (fResult) {
			if ((((IMultipleResultSet) this.resultSet).isSPResult()) && (this.telemetryListener != null) && (!this.telemetryDisabled)) {
				this.telemetryListener.recordUsage(this.settings, 3, 1);
			}
		}
		return fResult;
	}

	@Override
	public boolean isSPResult() {
		return this.resultSet instanceof IMultipleResultSet ? ((IMultipleResultSet) this.resultSet).isSPResult() : false;
	}

	@Override
	public SpParameterInfo[] getOutputParameters() {
		// Returns an empty array, not null, when the wrapped set has no stored procedure support.
		return this.resultSet instanceof ISPResultSet ? ((ISPResultSet) this.resultSet).getOutputParameters() : new SpParameterInfo[0];
	}

	@Override
	public Object getOutputValue(String outputParamName, int colType) throws Exception {
		if (this.resultSet instanceof ISPResultSet) {
			if ((this.telemetryListener != null) && (!this.telemetryDisabled)) {
				this.telemetryListener.recordUsage(this.settings, 3, 1);
			}

			return ((ISPResultSet) this.resultSet).getOutputValue(outputParamName, colType);
		}
		return null;
	}

	@Override
	public Object getReturnValue(int colType) throws Exception {
		if (this.resultSet instanceof ISPResultSet) {
			if ((this.telemetryListener != null) && (!this.telemetryDisabled)) {
				this.telemetryListener.recordUsage(this.settings, 3, 1);
			}

			return ((ISPResultSet) this.resultSet).getReturnValue(colType);
		}
		return null;
	}
}

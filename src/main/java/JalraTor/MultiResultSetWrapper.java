/*
 * Wraps a result set to add stepping through multiple results and reading stored-procedure output.
 * Each call is handed to the wrapped object `a` when it implements IMultipleResultSet or
 * ISPResultSet; otherwise nextResult and isSPResult give false, the output parameter list is empty
 * and values are null. Moving onto a stored-procedure result and each read of an output or return
 * value records one usage event through telemetryListener, but only when a listener is set and
 * telemetry is not disabled.
 */
package JalraTor;

import cdata.sql.IMultipleResultSet;
import cdata.sql.IResultSet;
import cdata.sql.ISPResultSet;
import cdata.sql.SpParameterInfo;

class MultiResultSetWrapper extends ResultSetWrapper implements IMultipleResultSet, ISPResultSet {

	protected MultiResultSetWrapper(ExtendedDataConnection conn, IResultSet ir, UsageReporter usageMonitor) {
		super(conn, ir, usageMonitor);
	}

	@Override
	public boolean nextResult() throws Exception {
		// The && short-circuit means nextResult is only called on a multi-result source, and usage
		// is recorded only after a successful move onto a stored-procedure result.
		boolean fResult = (this.a instanceof IMultipleResultSet) && ((IMultipleResultSet) this.a).nextResult();

		if (fResult) {
			if ((((IMultipleResultSet) this.a).isSPResult()) && (this.telemetryListener != null) && (!this.telemetryDisabled)) {
				this.telemetryListener.recordUsage(this.settings, 3, 1);
			}
		}
		return fResult;
	}

	@Override
	public boolean isSPResult() {
		return this.a instanceof IMultipleResultSet ? ((IMultipleResultSet) this.a).isSPResult() : false;
	}

	@Override
	public SpParameterInfo[] getOutputParameters() {
		return this.a instanceof ISPResultSet ? ((ISPResultSet) this.a).getOutputParameters() : new SpParameterInfo[0];
	}

	@Override
	public Object getOutputValue(String outputParamName, int colType) throws Exception {
		if (this.a instanceof ISPResultSet) {
			if ((this.telemetryListener != null) && (!this.telemetryDisabled)) {
				this.telemetryListener.recordUsage(this.settings, 3, 1);
			}

			return ((ISPResultSet) this.a).getOutputValue(outputParamName, colType);
		}
		return null;
	}

	@Override
	public Object getReturnValue(int colType) throws Exception {
		if (this.a instanceof ISPResultSet) {
			if ((this.telemetryListener != null) && (!this.telemetryDisabled)) {
				this.telemetryListener.recordUsage(this.settings, 3, 1);
			}

			return ((ISPResultSet) this.a).getReturnValue(colType);
		}
		return null;
	}
}

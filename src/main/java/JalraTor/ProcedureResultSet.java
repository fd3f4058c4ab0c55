/*
 * Adds stored-procedure output access on top of ResultSetWrapper. Each call checks whether the
 * inherited field a implements ISPResultSet and forwards to it if so, otherwise returning an empty
 * array or null. Reads of output and return values first report usage to the listener when one is
 * set and telemetry is on.
 */
package JalraTor;

import cdata.sql.IResultSet;
import cdata.sql.ISPResultSet;
import cdata.sql.SpParameterInfo;

class ProcedureResultSet extends ResultSetWrapper implements ISPResultSet {
	protected ProcedureResultSet(ExtendedDataConnection settings, IResultSet resultSet, UsageReporter listener) {
		super(settings, resultSet, listener);
	}

	/**
	 * Without procedure support the result is an empty array rather than null.
	 */
	public SpParameterInfo[] getOutputParameters() {
		if (a instanceof ISPResultSet) {
			return ((ISPResultSet) a).getOutputParameters();
		}
		return (new SpParameterInfo[0]);
	}

	/**
	 * Usage is recorded before the read, so it is counted even if the forwarded call throws.
	 */
	public Object getOutputValue(String paramName, int paramType) throws Exception {
		if (a instanceof ISPResultSet) {
			if (telemetryListener != null && !telemetryDisabled) {
				telemetryListener.recordUsage(settings, 3, 1);
			}
			return ((ISPResultSet) a).getOutputValue(paramName, paramType);
		}
		return null;
	}

	/**
	 * Same pattern for the return value; null when a lacks procedure support.
	 */
	public Object getReturnValue(int dataType) throws Exception {
		if (a instanceof ISPResultSet) {
			if (telemetryListener != null && !telemetryDisabled) {
				telemetryListener.recordUsage(settings, 3, 1);
			}
			return ((ISPResultSet) a).getReturnValue(dataType);
		}

		return null;
	}
}

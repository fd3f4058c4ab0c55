/*
 * Result handler that records only the affected-row count from each result set.
 */
package JalraTor;

import cdata.sql.IResultSet;

class ResultSetWrapper3 extends AbstractResultHandler {

    public ResultSetWrapper3() {
       
    }

    
    @Override
    protected void processResults(IResultSet rs) throws Exception {
        this.setAffectedRows(rs);
    }


	
}

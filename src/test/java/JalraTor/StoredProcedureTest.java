package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import org.junit.jupiter.api.Test;

class StoredProcedureTest {

    private static HashMap<String, Object> parameter(String name, int direction, boolean required) {
        HashMap<String, Object> row = new HashMap<String, Object>();
        row.put("ProcedureName", "Refresh");
        row.put("ProcedureDescription", "Refreshes a table");
        row.put("ColumnName", name);
        row.put("Direction", direction);
        row.put("IsRequired", required);
        row.put("Default", "x");
        return row;
    }

    @Test
    void keepsOnlyTheInputParametersOfTheNamedProcedure() {
        StoredProcedure procedure = StoredProcedure.fromMetadata(new HashMap[] {
                parameter("Table", 1, true), parameter("Result", 5, false), parameter("Mode", 2, false), parameter("Out", 4, false) });

        assertEquals("Refresh", procedure.getName());
        assertEquals("Refreshes a table", procedure.getDescription());
        assertEquals(3, procedure.getParameters().size());
        assertEquals("Table", procedure.getParameters().get(0).name);
        assertTrue(procedure.getParameters().get(0).required);
        assertEquals("Mode", procedure.getParameters().get(1).name);
    }

    @Test
    void rowsThatNameNoProcedureGiveNone() {
        assertNull(StoredProcedure.fromMetadata(new HashMap[0]));
        assertNull(StoredProcedure.fromMetadata(new HashMap[] { new HashMap<String, Object>() }));
    }
}

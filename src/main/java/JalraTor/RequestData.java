/*
 * Holds a name with three growable lists: columns, parameters and warnings. The getters return the
 * live Vector objects, so anything added through them or through the add methods is seen by every
 * holder of the reference.
 */
package JalraTor;

import java.util.Vector;

/**
 * Named holder of column, parameter and warning lists.
 */
class RequestData extends ElementBase
{
   private String name = "";
   private Vector columns = new Vector();
   private Vector parameters = new Vector();
   private Vector warnings = new Vector();

   public RequestData() {
   }

   public RequestData(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   public Vector getColumns() {
      return this.columns;
   }

   public Vector getParameters() {
      return this.parameters;
   }

   public Vector getWarnings() {
      return this.warnings;
   }

   public void addParameter(ElementRef parameter) {
      this.parameters.add(parameter);
   }

   public void addWarning(String warning) {
      this.warnings.add(warning);
   }
}

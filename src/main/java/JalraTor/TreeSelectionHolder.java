/*
 * Tree selection model that exposes its inherited list selection model to callers.
 */
package JalraTor;

import javax.swing.ListSelectionModel;
import javax.swing.tree.DefaultTreeSelectionModel;

class TreeSelectionHolder extends DefaultTreeSelectionModel {

  public TreeSelectionHolder() {
    super();
  }

  public ListSelectionModel getListSelectionModel() {
    return listSelectionModel;
  }
}

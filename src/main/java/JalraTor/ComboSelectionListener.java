package JalraTor;

/**
 * Told when an item is chosen in a RowComboBox; the argument is the combo box.
 */
interface ComboSelectionListener {

	void comboSelected(Object source);
}

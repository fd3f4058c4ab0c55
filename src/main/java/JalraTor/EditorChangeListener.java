package JalraTor;

/**
 * Told when the value picked in a property editor field changes; the field itself is passed.
 */
interface EditorChangeListener {
    void onEditorChanged(Object source);
}

/*
 * Describes one command-line option: a long and/or short name, a value label that defaults to
 * "arg", a help description, a required flag, a position and the values collected during a parse.
 * Parsing code fills the values with addValue and marks the option with setSelected. reset clears
 * both, so the same object can serve another parse. A position above zero makes the parameter
 * positional, and only positional parameters take an argument.
 */
package JalraTor;

import java.util.Vector;

public class CommandParameter {

  /**
   * Marks a parameter with no position. isPositional tests position > 0, so both this value and 0
   * count as non-positional.
   */
  public static final int NO_INDEX = -1;
  private String longName;
  private String shortName;
  private String valueName = "arg";
  private String description;
  private boolean selected = false;
  private boolean required;
  private int position = NO_INDEX;
  private Vector<String> values = new Vector<String>();

  /**
   * This two-argument form passes position 1, so a parameter built this way is positional and
   * takes an argument, unlike the field default NO_INDEX.
   */
  CommandParameter(String name, String description) {
    this(name, null, 1, description);
  }

  CommandParameter(String name, int position, String description) {
    this(name, null, position, description);
  }

  CommandParameter(String longName, String shortName, int position, String description) {
    this.longName = longName;
    this.shortName = shortName;
    this.position = position;
    this.description = description;
  }

  public void addValue(String value){
    values.add(value);
  }

  public void clearValues(){
    values.clear();
  }

  public boolean isSelected() {
    return selected;
  }

  /**
   * Prefers the long name and falls back to the short one; returns null when neither is set.
   */
  public String getName(){
    if(longName == null) {
      return shortName;
    }
    return longName;
  }

  public String getValueName() {
    return valueName;
  }

  public String getLongName() {
    return longName;
  }

  public String getShortName() {
    return shortName;
  }

  /**
   * Returns the field itself, so a caller that changes the vector changes this parameter's values.
   */
  public Vector<String> getValues() {
    return values;
  }

  public String getDescription() {
    return description;
  }

  public boolean isPositional(){
    return position > 0;
  }

  /**
   * False for both null and "", so setValueName can switch off the default label "arg".
   */
  public boolean hasValueName() {
    return valueName != null && valueName.length() > 0;
  }

  public boolean hasShortName() {
    return shortName != null;
  }

  public boolean isRequired() {
    return required;
  }

  public void setShortName(String shortName) {
    this.shortName = shortName;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public void setRequired(boolean required) {
    this.required = required;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public void setValueName(String valueName) {
    this.valueName = valueName;
  }

  /**
   * Forgets the values and the selection of an earlier parse.
   */
  public void reset() {
    clearValues();
    setSelected(false);
  }

  /**
   * Positional parameters take the token after the option as their value.
   */
  public boolean takesArgument() {
    return isPositional();
  }

  /**
   * The argument is optional exactly when the parameter is not required; required starts out
   * false.
   */
  public boolean isArgumentOptional() {
    return !required;
  }
}

/*
 * Checks one relationship among a list of element names, judging each name present or absent by
 * asking the RejectAllFilter passed to validate whether it accepts that name. validate dispatches
 * on the integer type to one of seven private checks, and each check reports at most one failure,
 * naming the elements involved, through a single onColumn call on the ColumnCallback. Types 5, 6
 * and 7 treat the first subject as the one whose presence triggers the rule, so the order of
 * addSubject calls matters. toRelValElement writes the type and the comma-joined subjects out as a
 * relVal XML element.
 */
package JalraTor;

import java.util.Vector;

public class ContainerRule extends ElementBase {

  /**
   * Rule code read by validate: 1 exclusion, 2 paired, 3 required, 4 one-or-none, 5 conditional, 6
   * list conditional, 7 first-then-none; any other value makes validate do nothing.
   */
  private int type;
  /**
   * Order is kept: index 0 is the primary subject used by the conditional and first-then-none
   * checks.
   */
  private Vector subjects = new Vector(); // array of Strings (element names)

  /**
   * A new rule is a paired rule until setType changes it.
   */
  public ContainerRule() {
    type = 2;
  }

  public int getType() {
    return type;
  }

  public void setType(int newType) {
    type = newType;
  }

  /**
   * Vector.get(0) throws ArrayIndexOutOfBoundsException when no subject has been added, so types
   * 5, 6 and 7 need at least one subject before validate runs.
   */
  public String getPrimarySubject() {
    return (String) subjects.get(0);
  }

  /**
   * Names that StringUtils3.isBlank rejects are dropped, so they never reach validation, messages
   * or the XML output.
   */
  public void addSubject(String newSubject) {
    if(!StringUtils3.isBlank(newSubject)) {
      subjects.add(newSubject);
    }
  }

  /**
   * Unlike addSubject, this appends with no blank check, so any string given here becomes a
   * subject.
   */
  public void addValue(String value) {
    subjects.add(value);
  }

  /**
   * With a null reporter nothing is checked and the filter is never consulted; an unknown type is
   * likewise a silent pass.
   */
  public void validate(RejectAllFilter doc, int segType, String segName, int segLineNo, int segRepeat, int segReps, ColumnCallback reporter) {

      if (reporter == null) {
          return;
      }

    // dispatch on the rule type code
    switch(type) {
      case 1:
        validateExclusion(doc, segType, segName, segLineNo, segRepeat, segReps, reporter);
        break;
      case 2:
        validatePaired(doc, segType, segName, segLineNo, segRepeat, segReps, reporter);
        break;
      case 3:
        validateRequired(doc, segType, segName, segLineNo, segRepeat, segReps, reporter);
        break;
      case 4:
        validateOneOrNone(doc, segType, segName, segLineNo, segRepeat, segReps, reporter);
        break;
      case 5:
        validateConditional(doc, segType, segName, segLineNo, segRepeat, segReps, reporter);
        break;
      case 6:
        validateListConditional(doc, segType, segName, segLineNo, segRepeat, segReps, reporter);
        break;
      case 7:
        validateFirstThenNone(doc, segType, segName, segLineNo, segRepeat, segReps, reporter);
        break;
      default:
        break;
    }
  }

  /**
   * Example: type 3 with subjects A and B gives valType 3 and subjects "A,B"; with no subjects the
   * attribute is the empty string. Commas go only between names.
   */
  public XmlElement toRelValElement() {
    Vector attributes = new Vector();
    attributes.add(XmlFactory.createAttribute("valType", getType()));
    String subjectsStr = "";
    for (int i = 0; i < subjects.size(); i++) {
      subjectsStr += subjects.get(i);
      if (i < subjects.size() - 1) {
        subjectsStr += ",";
      }
    }
    attributes.add(XmlFactory.createAttribute("subjects", subjectsStr));

    return XmlFactory.createElement("relVal", attributes, "");
  }

  /**
   * Collects every present name rather than stopping early, so the message can list all of them.
   * Example: subjects A, B, C with A and C present gives a report naming "A, C"; zero or one
   * present passes.
   */
  private void validateOneOrNone(RejectAllFilter doc, int segType, String segName, int segLineNo, int segRepeat, int segReps, ColumnCallback reporter) {
    Vector found = new Vector();
    for (int i = 0; i < subjects.size(); i++) {
      String target = (String)subjects.get(i);

      if (isPresent(doc, target)) {
        found.add(target);
      }
    }

    if (found.size() > 1){
      String msg = "One or None validation failed. Only one of the elements can be present or none should be present, but the following elements are present: ";
      for (int i = 0; i < found.size(); i++) {
        if (i > 0) {
          msg += ", ";
        }
        msg += (String)found.get(i);

      }
      reporter.onColumn((int) '.', msg, segType, segName, "000", "8", "I12", segLineNo,
        segRepeat, segReps);
    }
  }

  /**
   * Only when subject 0 is present does it gather every later subject that is also present.
   * Example: subjects A, B, C with A and C present reports "C"; with A absent nothing is reported
   * whatever else is present.
   */
  private void validateFirstThenNone(RejectAllFilter doc, int segType, String segName, int segLineNo, int segRepeat, int segReps, ColumnCallback reporter) {
    // check that the first one is present. If it's not present, return
    if (!isPresent(doc, getPrimarySubject())) {
      return;
    }

    String extraElements = "";

    for (int i = 1; i < subjects.size(); i++) {
      String target = (String)subjects.get(i);
      if (isPresent(doc, target)) {
        if (extraElements.length() > 0) {
          extraElements += ", ";
        }
        extraElements += target;
      }
    }
    // elements are present that shouldn't be; report them
    if (extraElements.length() > 0) {
      reporter.onColumn((int) '-', "First, then None validation failed. Since element " + getPrimarySubject() + " is present, none of these elements can be present: " + extraElements, segType, segName, "000", "8", "I12", segLineNo,
        segRepeat, segReps);
    }
  }

  /**
   * Passes when all subjects are present or none are; fails only on a partial set. Example:
   * subjects A, B, C with only B present gives foundOne true, foundAll false and missing "A, C".
   * An empty list leaves foundOne false and never reports.
   */
  private void validatePaired(RejectAllFilter doc, int segType, String segName, int segLineNo, int segRepeat, int segReps, ColumnCallback reporter) {
    boolean foundOne = false;
    boolean foundAll = true;
    String missingElements = "";

    for (int i = 0; i < subjects.size(); i++) {
      String target = (String)subjects.get(i);

      if (isPresent(doc, target)) {
        foundOne = true;
      } else {
        foundAll = false;
        missingElements += target;
        if (i < subjects.size() - 1) {
          missingElements += ", ";
        }
      }
    }

    if (foundOne && !foundAll) {
      reporter.onColumn((int)'(', "Paired rule validation failed. The following elements are missing from this container: " + missingElements, segType, segName, "000", "8", "1", segLineNo,
        segRepeat, segReps);
    }
  }

  /**
   * Stops at the first present subject, so listOfElements is complete only when nothing was found,
   * which is the only case in which it is reported. An empty list leaves found false and reports
   * with an empty list.
   */
  private void validateRequired(RejectAllFilter doc, int segType, String segName, int segLineNo, int segRepeat, int segReps, ColumnCallback reporter) {
    boolean found = false;
    String listOfElements = "";

    for (int i = 0; i < subjects.size(); i++) {
      String target = (String)subjects.get(i);
      listOfElements += target;
      if (i < subjects.size() - 1) {
        listOfElements += ", ";
      }

      if (isPresent(doc, target)) {
        found = true;
        break;
      }

    }

    if (!found) {
      reporter.onColumn((int)')', "Required rule validation failed. At least one of the following elements must be present in this container: " + listOfElements, segType, segName, "000", "8", "I9", segLineNo,
        segRepeat, segReps);
    }
  }

  /**
   * Fails as soon as a second present subject is seen; zero or one present passes.
   */
  private void validateExclusion(RejectAllFilter doc, int segType, String segName, int segLineNo, int segRepeat, int segReps, ColumnCallback reporter) {
    boolean foundOne = false;
    boolean foundMoreThanOne = false;
    String listOfElements = "";
    for (int i = 0; i < subjects.size(); i++) {
      String target = ((String)subjects.get(i));
      listOfElements += target;
      if (i < subjects.size() - 1) {
        listOfElements += ", ";
      }
      if (isPresent(doc, target)) {
        if (foundOne){
          foundMoreThanOne = true;
          break;
        } else {
          foundOne = true;
        }
      }
    }

    if (foundMoreThanOne) {
      reporter.onColumn((int)'*', "Exclusion rule validation failed. Only one of the of the following elements can be present in this container: " + listOfElements, segType, segName, "000", "8", "I12", segLineNo,
        segRepeat, segReps);
    }
  }

  /**
   * Once subject 0 is present, every later subject must be too. Example: subjects A, B, C with A
   * and B present reports C as missing; with A absent the rule passes. A list holding only the
   * primary subject never reports.
   */
  private void validateConditional(RejectAllFilter doc, int segType, String segName, int segLineNo, int segRepeat, int segReps, ColumnCallback reporter) {
    // check that the first one is present. If it's not present, return
    if (!isPresent(doc, getPrimarySubject())) {
      return;
    }

    String missingElements = "";

    for (int i = 1; i < subjects.size(); i++) {
      String target = (String)subjects.get(i);
      if (!isPresent(doc, target)) {
        missingElements += target;
        if (i < subjects.size() - 1) {
          missingElements += ", ";
        }
      }
    }
    // elements are missing; report them
    if (missingElements.length() > 0) {
      reporter.onColumn(43, "Conditional rule validation failed. " + getPrimarySubject() + " is present, but the following elements are missing from this container: " + missingElements, segType, segName, "000", "8", "I12", segLineNo,
        segRepeat, segReps);
    }
  }

  /**
   * Once subject 0 is present, at least one later subject must be. Example: subjects A, B, C with
   * A and C present finds one and passes. A list holding only the primary subject leaves
   * elementsFound at 0, so it fails whenever that subject is present.
   */
  private void validateListConditional(RejectAllFilter doc, int segType, String segName, int segLineNo, int segRepeat, int segReps, ColumnCallback reporter) {
    // check that the first one is present. If it's not present, return
    if (!isPresent(doc, getPrimarySubject())) {
      return;
    }

    int elementsFound = 0;
    String elementsNotFound = "";

    for (int i = 1; i < subjects.size(); i++) {
      String target = (String)subjects.get(i);
      if (isPresent(doc, target)) {
        elementsFound++;
      } else {
        elementsNotFound += target;
        if (i < subjects.size() - 1) {
          elementsNotFound += ", ";
        }
      }
    }
    // if there is not one or more child present, report it
    if (elementsFound < 1) {
      reporter.onColumn(44, "List Conditional rule validation failed. " + getPrimarySubject() + " is present, but none of the following elements could be found in this container: " + elementsNotFound, segType, segName, "000", "8", "I12", segLineNo,
        segRepeat, segReps);
    }
  }

  /**
   * Every check goes through here, so presence means exactly what the filter's accepts returns for
   * the name.
   */
  private boolean isPresent(RejectAllFilter doc, String target) {
    return doc.accepts(target);
  }


}

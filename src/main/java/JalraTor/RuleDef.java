package JalraTor;

import java.util.Vector;

/**
 * A syntax rule of a segment or composite, such as P0203: the rule type and the positions it
 * names, each as written ("02").
 */
class RuleDef
{
  private int type;
  private Vector subjects = new Vector();

  public RuleDef(int type)
  {
    this.type = type;
  }

  public int getType()
  {
    return type;
  }

  public void addSubject(String subject)
  {
    subjects.add(subject);
  }

  public int getSubjectCount()
  {
    return subjects.size();
  }

  public String getSubject(int index)
  {
    return (String) subjects.get(index);
  }
}

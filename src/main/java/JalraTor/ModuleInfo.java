/*
 * Holds a class name, a member name and a kind code for one member, plus two names derived from
 * the class name when the object is built, so every getter returns a value that stays fixed
 * afterwards.
 */
package JalraTor;

/**
 * Describes one named member of a class together with its kind
 * (operation, attribute, item or feed).
 */
class ModuleInfo
{
public static final int KIND_OPERATION = 1;
public static final int KIND_ATTRIBUTE = 2;
public static final int KIND_ITEM      = 3;
public static final int KIND_FEED      = 4;

private String   className;
private String   qualifiedName;
private String   simpleName;
private String   memberName;
private int      kind;

public ModuleInfo(Class clazz, String memberName, int kind)
   {
      // Both derived names below are computed from className here, and the class is read once, so
      // later changes elsewhere never alter them.
      this.className     = clazz.getName();
      this.simpleName    = FileInfo.getPackageName(className);
      this.qualifiedName = FormatterUtils.normalizeFormatter(className, kind);
      this.kind          = kind;
      this.memberName    = memberName;
   }

public String getClassName()
   {
      return className;
   }

public String getQualifiedName()
   {
      return qualifiedName;
   }

public String getMemberName()
   {
      return memberName;
   }

public int getKind()
   {
   return kind;
   }

public String getKindName()
   {
      switch (kind)
      {
         case KIND_OPERATION: return "Operation";
         case KIND_ATTRIBUTE: return "Attribute";
         case KIND_ITEM     : return "Item";
         case KIND_FEED     : return "Feed";
      }

      // Any kind outside 1 to 4 is reported as "Operation", the same name as KIND_OPERATION.
      return "Operation";
   }

public String getSimpleName()
   {
      return simpleName;
   }

@Override
public String toString()
   {
      return getQualifiedName();
   }
}

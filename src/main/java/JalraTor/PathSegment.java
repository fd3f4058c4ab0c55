package JalraTor;

/**
 * One step of a PathMatcher expression: an element name ("a" or "ns:a"), "*" for any one element,
 * "**" for an element at any depth, optionally followed by "@attribute"; "@attribute" alone tests
 * the attribute on any element. A name without a prefix matches the local name of the element.
 */
class PathSegment
{
   private String element;
   private String attribute;
   private boolean wildcard;
   private boolean deepMatch;

   public PathSegment()
   {
      reset();
   }

   public void reset()
   {
      element = "";
      attribute = "";
      wildcard = false;
      deepMatch = false;
   }

   /**
    * Returns 0 when the text is a valid step, 1 when it is empty or names an empty attribute.
    */
   public int parse(String text)
   {
      reset();
      String step = text == null ? "" : text.trim();
      int at = step.indexOf('@');
      if (at >= 0)
      {
         attribute = step.substring(at + 1).trim();
         step = step.substring(0, at).trim();
         if (attribute.length() == 0)
         {
            return 1;
         }
      }
      if (step.equals("**"))
      {
         deepMatch = true;
      }
      else if (step.equals("*") || (step.length() == 0 && attribute.length() > 0))
      {
         wildcard = true;
      }
      else if (step.length() == 0)
      {
         return 1;
      }
      element = step;
      return 0;
   }

   public boolean isWildcard()
   {
      return wildcard;
   }

   public boolean isDeepMatch()
   {
      return deepMatch;
   }

   public PathSegment getMatcher()
   {
      return this;
   }

   /**
    * Whether the element the node stands for is the one this step names.
    */
   public boolean matchesNode(KeyValueStore node)
   {
      if (node == null)
      {
         return false;
      }
      if (wildcard || deepMatch)
      {
         return true;
      }
      String name = node.getCurrent();
      if (element.indexOf(':') >= 0)
      {
         return element.equals(name);
      }
      return element.equals(name.substring(name.indexOf(':') + 1));
   }

   /**
    * Whether the node matches and carries the attribute this step names.
    */
   public boolean matchesAttribute(KeyValueStore node)
   {
      if (attribute.length() == 0 || !matchesNode(node))
      {
         return false;
      }
      TextBuffer value = new TextBuffer();
      return attribute.indexOf(':') >= 0 ? node.findAliasValue(attribute, value) : node.findValueIgnoringPrefix(attribute, value);
   }
}

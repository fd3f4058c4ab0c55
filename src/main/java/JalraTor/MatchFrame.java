package JalraTor;

/**
 * A PathMatcher frame: the node reached, the index of the next step to match below it, that
 * step's matcher (null once no step is left) and the child last entered under the node.
 */
class MatchFrame
{
   private KeyValueStore node;
   private KeyValueStore child;
   private int index;
   private PathSegment nextMatcher;

   public KeyValueStore getNode()
   {
      return node;
   }

   public void setNode(KeyValueStore node)
   {
      this.node = node;
   }

   public KeyValueStore getChild()
   {
      return child;
   }

   public void setChild(KeyValueStore child)
   {
      this.child = child;
   }

   public int getIndex()
   {
      return index;
   }

   public void setIndex(int index)
   {
      this.index = index;
   }

   public PathSegment getNextMatcher()
   {
      return nextMatcher;
   }

   public void setNextMatcher(PathSegment nextMatcher)
   {
      this.nextMatcher = nextMatcher;
   }

   /**
    * Enters the node as this frame's child and tells whether the step matches it.
    */
   public boolean advance(KeyValueStore node, PathSegment step)
   {
      child = node;
      return step.matchesNode(node);
   }
}

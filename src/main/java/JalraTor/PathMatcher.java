/*
 * Compiles a small path expression, then tests nodes, given as KeyValueStore objects, against it.
 * parse classifies the trimmed text: empty or "/" matches everything, text with "@" is an
 * attribute test, text with "/" becomes a list of PathSegment objects, and anything else is a
 * single-name test. Attribute and name tests are answered by one PathSegment alone. Path tests
 * keep a stack of MatchFrame objects: replaceMatch with a null first argument seeds the stack at a
 * root node, later replaceMatch calls attach a new child to a frame and drop deeper frames, and
 * each matches call advances the top frame by one segment.
 */
package JalraTor;

import java.util.Vector;

class PathMatcher
{
   // Expression starting with "@"
   private static final int MATCH_ATTRIBUTE = 0;

   // Single name
   private static final int MATCH_NAME = 1;

   // Path of "/"-separated segments
   private static final int MATCH_PATH = 2;

   // Empty expression or "/": everything matches
   private static final int MATCH_ALL = 3;

   /**
    * One of the MATCH_ constants, set by parse. It stays MATCH_ATTRIBUTE, the reset value, when
    * parse fails.
    */
   private int state;

   /**
    * Holds the untrimmed expression last given to parse; getPath returns it.
    */
   private TextBuffer tokenizer;

   private PathSegment single;

   /**
    * PathSegment objects of a "/" path, in order; empty in the other cases.
    */
   private Vector segments;

   /**
    * Stack of MatchFrame objects used for MATCH_PATH; the last element is the frame that matches
    * works on.
    */
   private Vector frames;

   public PathMatcher()
   {
      tokenizer = new TextBuffer();
      single = new PathSegment();
      segments = new Vector();

      frames = new Vector();

      reset();
   }

   public void reset()
   {
      state = MATCH_ATTRIBUTE;

      tokenizer.clear();
      single.reset();
      segments.clear();
      frames.clear();
   }

   public String getPath()
   {
      return tokenizer.getText();
   }

   public int parse(String p_refAndObj)
   {
      int v_plannerStatementSession = 0;

      reset();

      TextBuffer v_cc2 = new TextBuffer();
      v_cc2.append(p_refAndObj);
      v_cc2.trim();

      tokenizer.append(p_refAndObj);

      if (v_cc2.length() == 0 || v_cc2.equalsText("/"))
      {
         state = MATCH_ALL;
      }
      else if (v_cc2.containsText("@"))
      {
         v_plannerStatementSession = single.parse(p_refAndObj);

         if (v_plannerStatementSession == 0)
         {
            state = MATCH_ATTRIBUTE;
         }
      }
      else if (v_cc2.containsText("/"))
      {
         TextBuffer v_outerClass = new TextBuffer();
         Tokenizer tk = new Tokenizer();
         tk.setInput(p_refAndObj, "/");

         while (tk.hasMoreTokens())
         {
            v_outerClass.clear();
            v_outerClass.append(tk.scanNextToken());
            v_outerClass.trim();

            // Blank segments are skipped, so "/a//b/" yields the two segments a and b.
            if (v_outerClass.length() > 0)
            {
               PathSegment v_refAndObj = new PathSegment();

               v_plannerStatementSession = v_refAndObj.parse(v_outerClass.getText());

               // Parsing stops at the first failing segment, leaving state unset and the segments
               // parsed so far in the list.
               if (v_plannerStatementSession != 0)
               {
                  return v_plannerStatementSession;
               }

               segments.add(v_refAndObj);
            }
         }

         if (v_plannerStatementSession == 0)
         {
            state = MATCH_PATH;
         }
      }
      else
      {
         v_plannerStatementSession = single.parse(p_refAndObj);

         // A bare name that parses as a deep-match or wildcard segment is refused here with code
         // 1.
         if (single.isDeepMatch() || single.isWildcard())
         {
            v_plannerStatementSession = 1;
         }

         if (v_plannerStatementSession == 0)
         {
            state = MATCH_NAME;
         }
      }

      return v_plannerStatementSession;
   }

   public boolean matches(KeyValueStore p_refAndObj)
   {
      // For MATCH_PATH, the result depends on frames seeded by replaceMatch; with no frames it is
      // false.
      if (state == MATCH_ALL)
      {
         return true;
      }

      boolean v_plannerStatementSession = false;

      if (state == MATCH_ATTRIBUTE)
      {
         v_plannerStatementSession = single.matchesAttribute(p_refAndObj);
      }
      else if (state == MATCH_NAME)
      {
         v_plannerStatementSession = single.matchesNode(p_refAndObj);
      }
      else if (state == MATCH_PATH)
      {
         if (frames.size() == 0)
         {
            return false;
         }

         MatchFrame v_refAndObj =
                 (MatchFrame) frames.lastElement();

         // A frame with no next matcher matches only once its index has passed the last segment.
         if (v_refAndObj.getNextMatcher() == null)
         {
            if (v_refAndObj.getIndex() >= segments.size())
            {
               v_plannerStatementSession = true;
            }
         }
         else
         {
            // advance tests the node against the segment at the frame's index. A hit on the last
            // segment is a full match, while an earlier hit pushes a new frame for this node one
            // segment further on, carrying that next segment's matcher. For example, with "a/b/c",
            // a hit at index 0 pushes a frame with index 1 and b's matcher.
            if (v_refAndObj.advance(p_refAndObj, (PathSegment)
                       segments.get(v_refAndObj.getIndex())))
            {
               if (v_refAndObj.getIndex() == segments.size() - 1)
               {
                  v_plannerStatementSession = true;
               }
               else
               {
                  MatchFrame frame = new MatchFrame();

                  frame.setNode(p_refAndObj);
                  frame.setIndex(v_refAndObj.getIndex() + 1);

                  if (segments.size() > v_refAndObj.getIndex() + 1)
                  {
                     frame.setNextMatcher(((PathSegment)
                             segments.get(
                                v_refAndObj.getIndex() + 1)).getMatcher());
                  }

                  frames.add(frame);
               }
            }
         }
      }

      return v_plannerStatementSession;
   }

   /**
    * Does nothing outside MATCH_PATH. A null first argument restarts matching at the given root.
    * Otherwise, each frame whose node is the same object as the first argument gets the new node
    * as its child, and the frames above it are dropped.
    */
   public void replaceMatch(KeyValueStore p_refAndObj, KeyValueStore p_useNewTerminals)
   {
      if (state != MATCH_PATH)
      {
         return;
      }

      if (p_refAndObj == null)
      {
         frames.clear();

         MatchFrame v_refAndObj =
                 new MatchFrame();

         v_refAndObj.setNode(p_useNewTerminals);

         boolean v_plannerStatementSession = false;

         // Requires at least one segment.
         PathSegment seg = (PathSegment) segments.get(0);

         // A deep-match or wildcard first segment keeps index 0 so that it can still apply below
         // the root. A named first segment must match the root itself and then moves on to index
         // 1. If neither holds, no frame is added, and matches returns false until replaceMatch is
         // called again with null.
         if (seg.isDeepMatch() || seg.isWildcard())
         {
            v_refAndObj.setIndex(0);

            v_plannerStatementSession = true;
         }
         else if (seg.matchesNode(p_useNewTerminals))
         {
            v_refAndObj.setIndex(1);

            v_plannerStatementSession = true;
         }

         if (segments.size() > 1)
         {
            v_refAndObj.setNextMatcher(((PathSegment) segments.get(1)).getMatcher());
         }

         if (v_plannerStatementSession)
         {
            frames.add(v_refAndObj);
         }
      }
      else
      {
         for (int i = 0; i < frames.size(); i++)
         {
            MatchFrame v_refAndObj =
                    (MatchFrame) frames.get(i);

            // Comparison is by identity, not equals.
            if (v_refAndObj.getNode() == p_refAndObj)
            {
               v_refAndObj.setChild(p_useNewTerminals);

               // Deeper frames are removed from the top down, so the lower indexes stay valid
               // during removal.
               for (int j = frames.size() - 1; j > i; j--)
               {
                  frames.removeElementAt(j);
               }
            }
         }
      }
   }
}

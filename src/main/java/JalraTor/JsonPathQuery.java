/*
 * Evaluates JSONPath-like expressions against a DOM held by a ConnectionConfig and returns the
 * selected node as JSON text. The evaluate method parses the path, and evaluateExpression walks
 * its segments, fanning out at each "*" over array elements or object members and joining
 * non-empty results with commas. toJson then rebuilds JSON recursively by moving the config's
 * current path to each child. The config cursor is therefore shared mutable state that every call
 * changes. A path with no "*" that starts with "$" skips segment parsing and goes straight to
 * toJson.
 */
package JalraTor;

import java.util.HashMap;
import java.util.Vector;

public class JsonPathQuery {
   private ConnectionConfig config;

   public static JsonPathQuery open(String text) {
      ConnectionConfig config = new ConnectionConfig(null);
      config.setBuildDom(true);
      config.setOption("CacheContent=False");
      config.setOption("FireEventsOnBrackets=True");
      config.setOption("StringProcessingOptions=1");
      config.applyUrl(text);
      return new JsonPathQuery(config);
   }

   public static JsonPathQuery wrap(ConnectionConfig config) {
      return new JsonPathQuery(config);
   }

   private JsonPathQuery(ConnectionConfig config) {
      this.config = config;
   }

   public String evaluate(String path) {
      JsonPathExpression expression = JsonPathExpression.parse(path);
      return evaluateExpression(this.config, expression);
   }

   // Expands "*" segments over array elements or object members and joins the results with commas.
   private static String evaluateExpression(ConnectionConfig config, JsonPathExpression expression) {
      if(expression.size() > 0) {
         // Resumes at the expression's depth. element and child add one to the depth, so a
         // recursive call continues just after the "*" it expanded.
         int index = expression.getDepth();

         while(index < expression.size()) {
            String segment = expression.segment(index);
            if(segment.equals("*")) {
               // Moves the cursor to the node reached so far before reading its child count and
               // type.
               config.setPath(expression.getPath());
               int count = config.getChildCount();
               int nodeType = config.getNodeType();
               StringBuilder result;
               String value;
               int i;
               // Type 1 is handled as an array and type 0 as an object, matching toJson. The count
               // is read before the loop because each recursive call moves the cursor.
               if(nodeType == 1) {
                  result = new StringBuilder();

                  for(i = 0; i < count; ++i) {
                     value = evaluateExpression(config, JsonPathExpression.element(expression, i));
                     // Null or empty results are dropped, so members that select nothing leave no
                     // stray commas.
                     if(!StringUtils3.isNullOrEmpty(value)) {
                        if(result.length() > 0) {
                           result.append(",").append(value);
                        } else {
                           result.append(value);
                        }
                     }
                  }

                  return result.toString();
               }

               if(nodeType == 0) {
                  // Names are collected first because the recursive calls move the cursor, after
                  // which getChildName would read another node.
                  Vector<String> names = new Vector<>();

                  for(i = 0; i < count; ++i) {
                     names.add(config.getChildName(i));
                  }

                  result = new StringBuilder();

                  for(String name : names) {
                     value = evaluateExpression(config, JsonPathExpression.child(expression, name));
                     if(!StringUtils3.isNullOrEmpty(value)) {
                        if(result.length() > 0) {
                           result.append(",").append(value);
                        } else {
                           result.append(value);
                        }
                     }
                  }

                  return result.toString();
               }

               // A "*" on a node that is neither an object nor an array selects nothing.
               return null;
            }

            ++index;
            expression = JsonPathExpression.child(expression, segment);
         }
      }

      // Once no "*" remains, the accumulated path names a single node.
      return toJson(config, expression.getPath());
   }

   private static String toJson(ConnectionConfig config, String path) {
      // A path that is absent from the DOM yields null.
      if(!config.hasPath(path)) {
         return null;
      } else {
         config.setPath(path);
         switch(config.getNodeType()) {
         case 0:
            // Child names and types are read before recursing, since each recursive toJson calls
            // setPath and moves the cursor off this node.
            NamedValue[] children = new NamedValue[config.getChildCount()];
            int childCount = config.getChildCount();

            for(int i = 0; i < childCount; ++i) {
               children[i] = new NamedValue(config.getChildName(i), config.getChildType(i));
            }

            StringBuilder json = new StringBuilder();
            json.append("{");
            int index = 0;

            for(int length = children.length; index < length; ++index) {
               if(index > 0) {
                  json.append(",");
               }

               NamedValue child = children[index];
               // Object members are addressed by bracketed quoted names, for example "$.a" and "b"
               // give "$.a['b']".
               String childPath = path + "['" + child.getName() + "']";
               String key = StringUtils3.escapeJson(child.getName(), false);
               String childJson = toJson(config, childPath);
               json.append("\"").append(key).append("\"").append(":");
               // Type 2 values are wrapped in quotes here. Other types are inserted exactly as
               // toJson returns them.
               if(child.getType() == 2) {
                  json.append("\"").append(childJson).append("\"");
               } else {
                  json.append(childJson);
               }
            }

            json.append("}");
            return json.toString();
         case 1:
            StringBuilder array = new StringBuilder();
            array.append("[");
            int count = config.getChildCount();
            int[] types = new int[count];

            for(int i = 0; i < count; ++i) {
               types[i] = config.getChildType(i);
            }

            for(int i = 0; i < count; ++i) {
               if(i > 0) {
                  array.append(",");
               }

               String element = toJson(config, path + "[" + i + "]");
               if(types[i] == 2) {
                  array.append("\"").append(element).append("\"");
               } else {
                  array.append(element);
               }
            }

            array.append("]");
            return array.toString();
         case 2:
            return StringUtils3.escapeJson(config.getText(), false);
         default:
            // Any node type other than 0, 1 or 2 returns its text unescaped.
            return config.getText();
         }
      }
   }

   public static class JsonPathExpression {
      /**
       * A per-thread map from a raw expression to its normalized, lowercased path, so no locking
       * is needed.
       */
      private static final ThreadLocal<HashMap<String, String>> cache = new ThreadLocal();
      private final String path;
      private final String[] segments;
      /**
       * The index of the next segment to process, or -1 for an expression parsed without segments.
       */
      private final int depth;

      public static JsonPathExpression parse(String expression) {
         if(!expression.contains("*") && expression.startsWith("$")) {
            return new JsonPathExpression(expression, null, -1);
         } else {
            HashMap normalized = (HashMap)cache.get();
            if(normalized == null) {
               normalized = new HashMap();
               cache.set(normalized);
            }

            String path = (String)normalized.get(expression);
            if(path == null) {
               // Lowercasing applies to the whole path, quoted names included.
               path = normalize(expression).toLowerCase();
               normalized.put(expression, path);
            }

            String[] segments = StringUtils3.split(path, true, "/");
            // The walk restarts from "$" at depth 0 and rebuilds the path one segment at a time.
            return new JsonPathExpression("$", segments, 0);
         }
      }

      public static JsonPathExpression child(JsonPathExpression parent, String name) {
         // For example, "$" and "a" give "$.a".
         String path = StringUtils3.format("{0}.{1}", new String[]{parent.path, name});
         return new JsonPathExpression(path, parent.segments, parent.depth + 1);
      }

      public static JsonPathExpression element(JsonPathExpression parent, int index) {
         // For example, "$.a" and 2 give "$.a.[2]".
         String path = StringUtils3.format("{0}.[{1}]", new String[]{parent.path, "" + index});
         return new JsonPathExpression(path, parent.segments, parent.depth + 1);
      }

      private JsonPathExpression(String path, String[] segments, int depth) {
         this.path = path;
         this.segments = segments;
         this.depth = depth;
      }

      public String getPath() {
         return this.path;
      }

      public int size() {
         return this.segments == null?0:this.segments.length;
      }

      public int getDepth() {
         return this.depth;
      }

      public String segment(int index) {
         return this.segments[index];
      }

      // Turns a dotted/bracketed path into a slash-separated one; quoted names, indexes and filters are kept.
      private static String normalize(String path) {
         // Strips a leading "$", the "x" of "x.", or "/json", and then one leading slash.
         if(path.startsWith("$")) {
            path = path.substring(1);
         } else if(path.startsWith("x.")) {
            path = path.substring(1);
         } else if(path.startsWith("/json")) {
            path = path.substring(5);
         }

         if(path.startsWith("/")) {
            path = path.substring(1);
         }

         StringBuilder result = new StringBuilder("/");
         boolean inBracket = false;
         StringBuilder bracket = new StringBuilder();
         // 47 is '/'. previous is only compared with a quote, to detect a quoted name.
         char previous = 47;

         for(int i = 0; i < path.length(); ++i) {
            // 46 is '.'. Outside brackets it becomes one '/' unless the result already ends in
            // '/'. Inside brackets it is kept.
            if(path.charAt(i) == 46) {
               if(inBracket) {
                  bracket.append(".");
               } else if(result.charAt(result.length() - 1) != 47) {
                  result.append("/");
               }
            } else if(path.charAt(i) == 91) {
               inBracket = true;
            } else if(!inBracket || path.charAt(i) != 39) {
               if(path.charAt(i) == 93) {
                  inBracket = false;
                  String content = bracket.toString();
                  // A ']' right after a quote closes a quoted name, which is appended as plain
                  // text.
                  if(previous == 39) {
                     result.append(content);
                  } else if(!StringUtils3.isNumeric(content) && !content.startsWith("last()") && !content.startsWith("@") && !content.equals("*")) {
                     result.append(content);
                  } else {
                     result.append("[").append(bracket).append("]");
                  }
                  bracket.setLength(0);
               } else if(inBracket) {
                  bracket.append(path.charAt(i));
               } else {
                  result.append(path.charAt(i));
               }
            }

            previous = path.charAt(i);
         }

         String normalized = result.toString();
         if(normalized.equals("/")) {
            result.setLength(0);
            result.append("/*");
         }

         return result.toString();
      }
   }

   /**
    * Holds the name and node type of one object member, captured before toJson recurses.
    */
   public static class NamedValue {
      private String name;
      private int type;

      public NamedValue(String name, int type) {
         this.name = name;
         this.type = type;
      }

      public String getName() {
         return this.name;
      }

      public int getType() {
         return this.type;
      }
   }
}

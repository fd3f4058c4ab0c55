/*
 * Runs two ITransformEvents handlers as one, feeding each one the columns left by the handler
 * before it, and reports the last non-null transformation back to the caller.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ITransformEvents;
import cdata.sql.TransformEventArgs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ChainedTransformEvents implements ITransformEvents {
   private List<ITransformEvents> eventHandlers = new ArrayList();

   public ChainedTransformEvents(ITransformEvents first, ITransformEvents second) {
      this.eventHandlers.add(first);
      this.eventHandlers.add(second);
   }

   public void fireTransformSchema(TransformEventArgs args) throws Exception {
      if(this.eventHandlers != null) {
         ColumnInfo[] transformed = null;
         TransformEventArgs current = new TransformEventArgs(args.Query, args.Columns);
         Iterator iterator = this.eventHandlers.iterator();

         // each handler sees the columns transformed by the previous one
         while(iterator.hasNext()) {
            ITransformEvents handler = (ITransformEvents)iterator.next();
            handler.fireTransformSchema(current);
            if(current.TransformedColumns != null) {
               transformed = current.TransformedColumns;
               // Each step gets fresh args, so one handler's TransformedColumns is not taken as
               // the next one's output. Example: first returns [A], second nothing, result [A];
               // neither transforms, result null.
               current = new TransformEventArgs(args.Query, transformed);
            } else {
               current = new TransformEventArgs(args.Query, current.Columns);
            }
         }

         args.TransformedColumns = transformed;
      }
   }
}

package JalraTor;

import java.util.List;

public interface ValueList extends List {
   int getLength();

   int getCapacity();

   Value getItem(int index);

   void addItem(Value item);

   void insertItem(Value item);

   ValueList copy() throws Exception;

   void appendAll(ValueList other);

   int getPosition();

   void setPosition(int position);

   @Override
   default Object get(int index) {
      return this.getItem(index);
   }
}

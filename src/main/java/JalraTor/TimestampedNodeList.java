/*
 * Keeps values in a doubly linked list ordered by ascending timestamp, stored in each node's extra
 * field, with wrappers for removal, range removal and export to a Vector.
 */
package JalraTor;

import java.util.Vector;

class TimestampedNodeList {

    private DoublyLinkedList nodes = new DoublyLinkedList();

    public DoublyLinkedList.Node first() {
        return nodes.getFirst();
    }

    public boolean isEmpty() {
        return nodes.isEmpty();
    }

    public DoublyLinkedList.Node insertSorted(long timestamp, Object value) {
        // keeps the nodes ordered by ascending timestamp
        DoublyLinkedList.Node current = nodes.getLast();
        // Walks back from the tail past nodes whose timestamp is at or above the new one, so a new
        // node goes before existing equal timestamps. For example, inserting 5 into 3,5,7 stops at
        // 3 and lands before the old 5.
        while (current != null && ((Long)current.extra) >= timestamp) {
            current = current.prev;
        }
        DoublyLinkedList.Node node;
        // A null current means the list is empty or the new timestamp is the smallest, so the node
        // becomes the head.
        if (current == null) {
            node = nodes.isEmpty() ? nodes.add(value) : nodes.insertBefore(nodes.getFirst(), value);
        } else {
            node = nodes.insertAfter(current, value);
        }
        // The long is boxed to Long here, which the cast in the loop above requires.
        node.extra = timestamp;
        return node;
    }

    public Object valueOf(DoublyLinkedList.Node node) {
        return nodes.remove(node);
    }

    public void removeNode(DoublyLinkedList.Node node) {
        nodes.removeUntil(node);
    }

    public void moveNode(DoublyLinkedList.Node firstToBeRemoved, DoublyLinkedList.Node firstToRemain) {
        nodes.removeRange(firstToBeRemoved, firstToRemain);
    }

    public void clear() {
        nodes.clear();
    }

    public Vector toVector() {
        return nodes.toVector();
    }
}

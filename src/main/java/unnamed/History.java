/*
 * Keeps the most recent chat messages in order, with the oldest at index 0.
 */
package unnamed;

import java.util.Vector;

public class History {
   public Vector entries;
   
   public History() {
      entries = new Vector(11);      
   }

   public History(ChatMessage msg) {
      this();
      entries.addElement(msg);
   }
   
   public synchronized void push(ChatMessage msg) {
      // Drops the oldest message only once more than 10 are held, so the history holds at most 11
      // messages.
      if (entries.size() > 10) {
         entries.removeElementAt(0);
      }
      entries.addElement(msg);      
   }
   
   public ChatMessage getEntry(int index) {
      if (index >= entries.size() || index < 0) return null;
      return (ChatMessage) entries.elementAt(index);
   }
   
   public int count() {
      return entries.size();
   }
}

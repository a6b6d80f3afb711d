package unnamed;

import java.util.Vector;

/**
 * Recent rooms, newest first, capped at 5 entries.
 */
public class RecentItemList extends ListBase {
   private Vector items = new Vector(5);

   public int getCount() {
      return this.items.size();
   }

   public void clear() {
      this.items.removeAllElements();
   }

   /**
    * A room with the same jid is moved to the front instead of duplicated. When the list is
    * full, the oldest entry at index 4 is dropped. Any object that is not a RosterEntry throws
    * ClassCastException.
    */
   public void addItem(Object item) {
      RosterEntry newEntry = (RosterEntry)item;
      int count = this.items.size();
      if (count > 0) {
         for(int i = 0; i < count; ++i) {
            RosterEntry currentEntry = (RosterEntry)this.items.elementAt(i);
            if (currentEntry.hasSameJid(newEntry)) {
               this.items.removeElement(currentEntry);
               --count;
               break;
            }
         }
      }

      if (count == 5) {
         this.items.removeElementAt(4);
      }

      this.items.insertElementAt(newEntry, 0);
   }

   public RosterEntry findByName(String name) {
      if (this.items != null) {
         int count = this.getCount();

         for(int i = 0; i < count; ++i) {
            RosterEntry contact = (RosterEntry)this.items.elementAt(i);
            // Jids are compared case-insensitively. A null name throws NullPointerException.
            if (contact.jid.toLowerCase().equals(name.toLowerCase())) {
               return contact;
            }
         }
      }

      return null;
   }

   /**
    * Takes at most the first 5 items with no duplicate check. Each one is inserted at the front,
    * so [a, b, c] is stored as [c, b, a].
    */
   public void setItems(Object[] entries) {
      this.items.removeAllElements();
      int count = entries.length;
      if (count > 5) {
         count = 5;
      }

      for(int i = 0; i < count; ++i) {
         this.items.insertElementAt(entries[i], 0);
      }

   }

   /**
    * Returns null, not an empty array, when there are no items.
    */
   public RosterEntry[] toArray() {
      int count = this.getCount();
      if (count > 0) {
         RosterEntry[] list = new RosterEntry[count];
         this.items.copyInto(list);
         return list;
      } else {
         return null;
      }
   }

   /**
    * Returns the live vector, so changes made through it alter this list.
    */
   public Vector getItems() {
      return this.items;
   }

   public RecentItemList(String name) {
      super(name);
   }
}

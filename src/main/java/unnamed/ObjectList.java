/*
 * A growable array list that supports appending only. When full it grows by loadFactor percent,
 * and by at least one slot, so a capacity of 0 or 1 still grows. The default is 10 slots growing
 * by 75 percent.
 */
package unnamed;

public class ObjectList {
   private Object[] elements;
   private int loadFactor;
   private int count;

   public void add(Object object) {
      if (this.count >= this.elements.length) {
         int length = this.elements.length;
         // 10 slots at 75 percent become 10 + 750/100 = 17. One slot gives 1 + 0, which the check
         // bumps to 2.
         int newLength = length + length * this.loadFactor / 100;
         if (newLength == length) {
            ++newLength;
         }

         Object[] objects = new Object[newLength];
         System.arraycopy(this.elements, 0, objects, 0, this.count);
         this.elements = objects;
      }

      this.elements[this.count] = object;
      ++this.count;
   }

   /**
    * Copies the first count elements into the caller's array. An array shorter than count throws
    * ArrayIndexOutOfBoundsException.
    */
   public Object[] toArray(Object[] objects) {
      System.arraycopy(this.elements, 0, objects, 0, this.count);
      return objects;
   }

   public ObjectList(int size, int loadFactor) {
      this.elements = new Object[size];
      this.loadFactor = loadFactor;
   }

   public ObjectList() {
      this(10, 75);
   }

   public int getSize() {
      return this.count;
   }

   public String toString() {
      // The buffer is sized at 23 characters per element to start with.
      StringBuffer buffer = new StringBuffer(this.count * 23);
      buffer.append(super.toString()).append("{\n");

      for(int i = 0; i < this.count; ++i) {
         buffer.append(this.elements[i]);
         buffer.append('\n');
      }

      buffer.append('}');
      return buffer.toString();
   }
}

package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Hashtable that remembers insertion order and evicts the oldest key once
 * maxSize entries are stored.
 */
public class BoundedTable extends Hashtable {
	public int maxSize;
	public Vector insertionOrder = new Vector();

	/**
	 * Enumerates keys oldest first, in insertion order, not in hash order.
	 */
	public Enumeration keys() {
		return insertionOrder.elements();
	}

	/**
	 * Adds the pair unless the key is already present. When the table is
	 * full, the oldest inserted key is removed first.
	 */
	public void addBounded(Object key, Object value) {
		if (!containsKey(key)) {
			// Evicting before put keeps size() at most maxSize.
			if (size() >= maxSize) {
				try {
					// Keys of any type are evicted alike.
					Object oldest = insertionOrder.elementAt(0);
					if (oldest != null) {
						remove(oldest);
					}
				} catch (Exception e) {
				}
			}
			put(key, value);
			insertionOrder.addElement(key);
		}
	}

	public BoundedTable() {
		maxSize = 25;
	}

	/**
	 * Also drops the key from insertionOrder, so eviction and explicit removal keep both in step.
	 */
	public Object remove(Object key) {
		Object value = super.remove(key);
		insertionOrder.removeElement(key);
		return value;
	}
}

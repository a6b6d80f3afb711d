/*
 * Keeps ContactInfo items in ascending order of full name, compared case-insensitively, and
 * creates the vector on the first add. add ignores other objects, setAll replaces the contents,
 * and find does a linear search using sameName.
 */
package unnamed;

import java.util.Vector;

public class SortedItemList extends ListBase {
	private Vector items;

	public Vector getItems() {
		return this.items;
	}

	public SortedItemList(String title) {
		super(title);
	}

	public int size() {
		int size = 0;
		if (this.items != null) {
			size = this.items.size();
		}
		return size;
	}

	public void remove(Object item) {
		if (this.items == null)
			return;
		this.items.removeElement(item);
	}

	public void add(Object item) {
		if (!(item instanceof ContactInfo))
			return;
		if (this.items == null) {
			this.items = new Vector(50);
		}
		insertSorted((ContactInfo) item);
	}

	public void setAll(Object[] itemArray) {
		if (this.items != null) {
			// The old vector is emptied before a new one replaces it, so a reference taken from
			// getItems ends up empty.
			this.items.removeAllElements();
		}
		this.items = new Vector(itemArray.length);
		for (int i = 0; i < itemArray.length; ++i) {
			insertSorted((ContactInfo) itemArray[i]);
		}
	}

	public ContactInfo find(ContactInfo item) {
		if (this.items != null) {
			int size = this.items.size();
			for (int i = 0; i < size; ++i) {
				ContactInfo c = (ContactInfo) this.items.elementAt(i);
				if (c.sameName(item)) {
					return c;
				}
			}
		}
		return null;
	}

	/**
	 * Inserts before the first element whose name is not smaller, so an equal name goes ahead of
	 * existing ones: adding "Bob" to amy, bob puts it at index 1.
	 */
	private void insertSorted(ContactInfo item) {
		int size = this.items.size();
		boolean inserted = false;
		if (size == 0) {
			this.items.addElement(item);
		} else {
			for (int i = 0; i < size; ++i) {
				if (item.getFullName().toLowerCase().compareTo(
						((ContactInfo) this.items.elementAt(i)).getFullName()
								.toLowerCase()) > 0)
					continue;
				inserted = true;
				this.items.insertElementAt(item, i);
				break;
			}
			if (!inserted)
				this.items.addElement(item);
		}
	}
}

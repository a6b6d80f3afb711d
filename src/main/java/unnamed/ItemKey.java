/*
 * Identifies an item by type and name; two keys are equal only when both match, with the name
 * compared case-sensitively.
 */
package unnamed;

/**
 * Definition of an item key.
 */
public class ItemKey {
    public int type;
    public String name;
    public int size;

    public boolean equals(Object o) {
        if (o instanceof ItemKey) {
            ItemKey k = (ItemKey) o;
            if (k.name.equals(name) && k.type == type) {
                return true;
            }
        }
        return false;
    }

    public ItemKey(Object capability, int type, String name) {
        this.type = type;
        this.name = name;
    }
}

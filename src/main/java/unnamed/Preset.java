package unnamed;

/**
 * A stored text template picked in ItemPicker. id is the record id as text, "" until
 * MessageStore.saveTemplate stores it.
 */
public class Preset {
    public String id;
    public String name;

    public Preset(String id, String name) {
        this.id = id;
        this.name = name;
    }
}

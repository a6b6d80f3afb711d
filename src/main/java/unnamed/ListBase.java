package unnamed;

/**
 * Base of the lists shown as expandable nodes in the contact tree (contact groups, recent rooms,
 * phone contacts): a name and the expanded flag.
 */
public class ListBase {
    /** The title shown on the node row. */
    public String name;
    /** True while the node shows its entries. */
    public boolean expanded;

    public ListBase(String name) {
        this.name = name;
    }

    /**
     * Entries of this list with unread messages. Lists whose entries carry no messages (phone
     * contacts, recent rooms) have none.
     */
    public int getUnreadCount() {
        return 0;
    }
}

package unnamed;

import java.util.Vector;

/**
 * One server of the server list reply (an SRV-like record): address, priority, weight and
 * whether the reply lists it as available. MessageStore.saveServers stores them.
 */
public class ListItem {
    public String address;
    public int priority;
    public int weight;
    public boolean available = true;

    public ListItem(String address, int priority, int weight) {
        this.address = address;
        this.priority = priority;
        this.weight = weight;
    }

    /** The available servers in list order, or null for a null list. */
    public static Vector filterAvailable(Vector servers) {
        if (servers == null)
            return null;
        Vector available = new Vector(servers.size());
        int size = servers.size();
        for (int i = 0; i < size; i++) {
            ListItem server = (ListItem) servers.elementAt(i);
            if (server.available) {
                available.addElement(server);
            }
        }
        return available;
    }

    /**
     * True when (priority, weight) ranks above the best so far: a lower priority wins, and at
     * equal priority a higher weight. A negative bestPriority means there is no best yet.
     */
    public static boolean isBetter(int priority, int weight, int bestPriority, int bestWeight) {
        if (bestPriority < 0)
            return true;
        if (priority != bestPriority)
            return priority < bestPriority;
        return weight > bestWeight;
    }

    /**
     * Reorders servers so that the first size entries of available come first, in their order,
     * followed by the other servers.
     */
    public static void merge(Vector servers, Vector available, int size) {
        for (int i = 0; i < size; i++) {
            servers.removeElement(available.elementAt(i));
        }
        for (int i = size - 1; i >= 0; i--) {
            servers.insertElementAt(available.elementAt(i), 0);
        }
    }
}

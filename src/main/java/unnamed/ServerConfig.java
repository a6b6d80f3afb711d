package unnamed;

/**
 * The stored server configuration: the server list saved from the server's list reply, the
 * selected server and the chosen connection mode.
 * MessageStore keeps it in the "servers" record store.
 */
public class ServerConfig {
    /** values[0] selected server (1-based index into addresses, 0 = none); values[1] connection mode (0 automatic, 1 socket, 2 http). */
    public int[] values = new int[2];
    /** The stored servers, with their SRV priority and weight. */
    public String[] addresses = new String[0];
    public int[] priorities = new int[0];
    public int[] weights = new int[0];

    public int[] getValues() {
        return values;
    }

    /** Stores the connection mode the user picked; the session connects with it from now on. */
    public void setConnectionMode(int mode) {
        values[1] = mode;
        MessageStore.saveConfig(this);
        MainApp.getInstance().getActiveCapability().setConnectionMode(mode);
    }

    /**
     * Moves to the next stored server (wrapping round), stores the choice, hands the values to
     * the session and connects again.
     */
    public void reconnect() {
        if (addresses.length > 0) {
            values[0] = values[0] % addresses.length + 1;
            MessageStore.saveConfig(this);
        }
        MainApp app = MainApp.getInstance();
        MainApp.applyServerConfig(app);
        app.reconnect();
    }
}

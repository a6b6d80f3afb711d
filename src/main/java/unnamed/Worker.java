package unnamed;

/**
 * The cycles that WorkerLoop's run() goes through: its items once per cycle, a cycle at most once
 * per interval, until it is stopped. The program builds no Worker (its WorkerLoop is only a key
 * filter), so these are only WorkerLoop's calls.
 */
public class Worker {
    private Runnable[] items;
    private long interval;
    private boolean stopped;

    public static boolean isStopped(Worker w) {
        return w.stopped;
    }

    public static void beginCycle(Worker w) {
    }

    /** Runs the first count items, in order. */
    public static void processItems(Worker w, int count) {
        for (int i = 0; i < count; i++) {
            w.items[i].run();
        }
    }

    public static void endCycle(Worker w) {
    }

    public static long getInterval(Worker w) {
        return w.interval;
    }

    public static Runnable[] getItems(Worker w) {
        return w.items;
    }
}

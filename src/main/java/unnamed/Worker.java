package unnamed;

/**
 * A cycle runner: it runs its items once per cycle, a cycle at most once per interval, until it
 * is stopped. WorkerLoop is its thread body (new Thread(new WorkerLoop(worker)).start()).
 */
public class Worker {
    private final Runnable[] items;
    private final long interval;
    private boolean stopped;
    /** Set while a cycle runs, so stop() can wait for it to end. */
    private boolean busy;
    /** The thread running the cycles. */
    private Thread owner;

    public Worker(Runnable[] items, long interval) {
        this.items = items;
        this.interval = interval;
    }

    /**
     * No cycle starts after this; a cycle that is running is finished first, so no item runs
     * once stop() returns (unless stop is called from an item itself).
     */
    public synchronized void stop() {
        stopped = true;
        while (busy && Thread.currentThread() != owner) {
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static boolean isStopped(Worker w) {
        synchronized (w) {
            return w.stopped;
        }
    }

    public static void beginCycle(Worker w) {
        synchronized (w) {
            w.busy = true;
            w.owner = Thread.currentThread();
        }
    }

    /** Runs the first count items, in order; a stop between two items ends the cycle early. */
    public static void processItems(Worker w, int count) {
        for (int i = 0; i < count; i++) {
            synchronized (w) {
                if (w.stopped) {
                    return;
                }
            }
            w.items[i].run();
        }
    }

    public static void endCycle(Worker w) {
        synchronized (w) {
            w.busy = false;
            w.notifyAll();
        }
    }

    public static long getInterval(Worker w) {
        return w.interval;
    }

    public static Runnable[] getItems(Worker w) {
        return w.items;
    }
}

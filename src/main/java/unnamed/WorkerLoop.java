/*
 * Runs the worker in a paced loop until it reports stopped: each cycle begins, processes the
 * worker's items, ends, then sleeps out the rest of the worker's interval. An OutOfMemoryError
 * ends the loop and asks to confirm exit.
 */
package unnamed;

//-----------------------------------------------------------------------
// WorkerLoop -- runs the worker's cycles until it stops
//-----------------------------------------------------------------------

public class WorkerLoop
    implements Runnable,
               CharFilter
{

    private Worker worker;

    public boolean matches( int ch) {
        return ch == 60;
    }

    public WorkerLoop( ChatSession parser) {
    }

    public WorkerLoop( Worker worker) {
        this.worker = worker;
    }

    public void run() {
        try {
            while( !Worker.isStopped( worker)) {
                long start = java.lang.System.currentTimeMillis();

                Worker.beginCycle( worker);

                // The count is the length of the item array at the start of this cycle.
                Worker.processItems( worker,
                      Worker.getItems( worker).length);

                Worker.endCycle( worker);

                // With an interval of 100 ms and a 30 ms cycle, the loop sleeps 70 ms; a cycle
                // taking the whole interval or longer gets no sleep.
                long delta = java.lang.System.currentTimeMillis() - start;

                // Wait out the rest of the interval.
                if( delta < Worker.getInterval( worker)) {
                    // An interrupted sleep is ignored, so the next cycle simply starts early.
                    try { java.lang.Thread.sleep( Worker.getInterval( worker) - delta); } catch (InterruptedException ie) {}
                }

                // Lets other threads run even when the cycle did not sleep.
                Thread.yield();
            }
        } catch( OutOfMemoryError error) {
            MainApp.showConfirmExit();
        }
    }
}

package unnamed;

import java.util.TimerTask;

//-----------------------------------------------------------------------
// TickTask -- runs one timer step of its owner
//-----------------------------------------------------------------------

public class TickTask extends TimerTask {
    private final Capability owner;   // the object whose timer step we run

    /**
     * Mode 1 runs keepAliveSocket and any other mode runs keepAliveHttpBind. The run time is
     * recorded only when the step returns normally.
     */
    public void run() {
        try {
            // The owner's mode decides which step runs.
            if (Capability.getMode(owner) != 1) {
                owner.keepAliveHttpBind();
            } else {
                owner.keepAliveSocket();
            }

            // Note the time of this run.
            Capability.setLastRunTime(java.lang.System.currentTimeMillis());
        } catch( OutOfMemoryError error ) {
            // Out-of-memory goes to the app handler. The run time is then not recorded.
            MainApp.showConfirmExit();
        }
    }

    public TickTask(Capability owner, Object tag) {
        this(owner);
    }

    private TickTask(Capability owner) {
        this.owner = owner;
    }
}

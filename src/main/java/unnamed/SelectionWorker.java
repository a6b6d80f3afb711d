package unnamed;

//-----------------------------------------------------------------------
// SelectionWorker -- Background step of SelectionScreen2.
//-----------------------------------------------------------------------

/**
 * Runnable that SelectionScreen2 starts on its own thread once the
 * progress alert is showing, so the alert can paint while the work runs.
 * Task 1 stores the phone-book entries checked in SELECT_MODE and then
 * replaces the progress alert with the result.
 */
public class SelectionWorker implements Runnable {
    private final SelectionScreen2 screen;
    private final int task;

    public SelectionWorker(SelectionScreen2 screen, int task) {
        this.screen = screen;
        this.task = task;
    }

    public void run() {
        switch (task) {
        case 1:
            // saveSelected returns false on any failure; entries stored before it stay stored,
            // so a screen that already had changes keeps its dirty flag.
            if (SelectionScreen2.saveSelected(screen)) {
                SelectionScreen2.setDirty(screen, true);
                SelectionScreen2.getApp(screen).showInfo(3, null, null,
                        MainApp.getText(Strings.MSG_SAVED), screen, null);
            }
            else {
                SelectionScreen2.getApp(screen).showInfo(3, null, null,
                        MainApp.getText(Strings.MSG_REQUEST_FAILED), screen, null);
            }
            break;
        }
    }
}

package unnamed;

//-----------------------------------------------------------------------
// ProgressThread -- Media progress indicator.
//-----------------------------------------------------------------------

/**
 * Thread which sleeps for 1 second at a time and then updates the
 * progress view with the elapsed seconds, finishing it once the
 * elapsed time reaches the total.
 */
public class ProgressThread extends java.lang.Thread {
    private final FileTransferScreen owner;

    private int     elapsed;       // seconds elapsed
    private boolean overLimit;     // total exceeds the view's length
    private boolean initialized;
    private int     rateFactor;    // used when !overLimit
    private int     timeFactor;    // used when overLimit

    public ProgressThread(FileTransferScreen owner) {
        this.owner    = owner;
        this.initialized  = false;
        this.overLimit    = false;
        this.timeFactor   = 0;
        this.rateFactor   = 0;
        this.elapsed      = 0;
    }
//-------------------------------------------------------------------
    public void run() {
        // A stop is noticed only before the next one-second sleep.
        while( FileTransferScreen.isMediaPlaying(owner) ) {
            if( !initialized ) {
                // Scale factors between the total and the view's length.
                if( FileTransferScreen.getVoiceDuration(owner) > FileTransferScreen.getApp( owner).getProgressView()
                        .getMaxProgress() )
                {
                    overLimit = true;
                }

                // The total must be positive. A total of 30 against a length of 100 gives
                // rateFactor 33; a total of 300 against 100 gives timeFactor 30.
                if( !overLimit )
                    rateFactor = ( FileTransferScreen.getApp( owner).getProgressView()
                            .getMaxProgress() * 10) / FileTransferScreen.getVoiceDuration(owner);
                else
                    timeFactor = (
                        FileTransferScreen.getVoiceDuration(owner) * 10) /
                        FileTransferScreen.getApp( owner).getProgressView()
                            .getMaxProgress()
                    ;

                initialized = true;
            }

            // An interrupt only shortens this second; it still counts as one.
            try { java.lang.Thread.sleep( 1000); } catch (InterruptedException e) {}
            elapsed++;

            if( FileTransferScreen.getApp( owner).getProgressView() != null )
            {
                // finish() runs only when elapsed equals the total exactly.
                if( elapsed != FileTransferScreen.getVoiceDuration( owner))
                {
                    if( overLimit )
                    {
                        // For example, with timeFactor 30, 150 seconds give progress 50.
                        int progress = ( elapsed * 10) / timeFactor;
                        FileTransferScreen.getApp( owner).getProgressView().onProgress( progress);
                    }
                    else
                    {
                        // For example, with rateFactor 33, 15 seconds give progress 49.
                        int progress = (elapsed * rateFactor) / 10;
                        FileTransferScreen.getApp( owner).getProgressView().onProgress( progress);
                    }
                }
                else
                {
                    // Elapsed time reached the total.
                    FileTransferScreen.getApp( owner).getProgressView()
                        .onComplete();
                }
            }
        }
    }
}

package unnamed;

//-----------------------------------------------------------------------
// ProgressListener -- A progress view fed by a running transfer or
// playback.
//-----------------------------------------------------------------------

public interface ProgressListener {

/**
 * Returns the value that stands for a full bar.
 */
    int getMaxProgress();

/**
 * Sets the progress, between 0 and getMaxProgress().
 */
    void onProgress(int value);

/**
 * The transfer or playback has ended.
 */
    void onComplete();
}

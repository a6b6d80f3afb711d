package unnamed;

//-----------------------------------------------------------------------
// ReceiveThread -- Download progress of a voice message.
//-----------------------------------------------------------------------

/**
 * Thread started by FileTransferScreen when the transfer offer of a voice
 * message arrives. It waits on its own monitor; the screen notifies it
 * once per accepted chunk, and each wake-up counts one chunk and moves the
 * progress view. It ends when the download stops (resetTransfer clears the
 * screen's receive thread and the active flag).
 */
public class ReceiveThread extends java.lang.Thread {
    /**
     * Bytes carried by one in-band chunk, the same block size as the
     * upload (SendQueueThread).
     */
    private static final int CHUNK_SIZE = 4096;

    /**
     * Longest wait for the next chunk before the thread checks again
     * whether the download is still running.
     */
    private static final long WAIT_MS = 5000;

    private final FileTransferScreen owner;

    public ReceiveThread(FileTransferScreen owner) {
        this.owner = owner;
    }
//-------------------------------------------------------------------
    public void run() {
        while( isReceiving() ) {
            long start = System.currentTimeMillis();
            synchronized( this ) {
                // The timeout lets an aborted download end the thread even
                // though no further chunk notifies it.
                try { wait( WAIT_MS); } catch (InterruptedException e) {}
            }
            if( !isReceiving() )
                break;
            // A wait that ran out was no chunk.
            if( System.currentTimeMillis() - start >= WAIT_MS )
                continue;

            // The screen keeps the chunk count; a count of 5 leaves 6.
            int chunks = FileTransferScreen.incrementChunksReceived( owner) + 1;
            ProgressListener view = FileTransferScreen.getApp( owner).getProgressView();
            if( view == null )
                continue;

            // Expected chunks from the announced size: 10000 bytes give 3.
            long total = ( FileTransferScreen.getAnnouncedSize( owner) + CHUNK_SIZE - 1) / CHUNK_SIZE;
            if( total <= 0 )
                continue;

            if( chunks >= total ) {
                // The last chunk fills the bar; later wake-ups keep the count there.
                FileTransferScreen.setChunksReceived( owner, (int) total);
                view.onComplete();
            }
            else {
                // For example, chunk 3 of 12 against a length of 100 gives 25.
                view.onProgress( (int) ((chunks * view.getMaxProgress()) / total));
            }
        }
    }

    /**
     * True while this is still the screen's receive thread and a download is active.
     */
    private boolean isReceiving() {
        return FileTransferScreen.isTransferActive()
            && FileTransferScreen.getReceiveThread( owner) == this;
    }
}

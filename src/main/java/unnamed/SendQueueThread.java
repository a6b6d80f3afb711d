package unnamed;

import java.util.Vector;

/**
 * Sends queued packet strings one at a time over the shared connection, reports progress per
 * packet, then waits on the queue until notified.
 */
public class SendQueueThread extends Thread {
    private final MainApp client;
    private int progressScale;
    private boolean initialized;
    private boolean moreChunksThanSteps;
    private int progressStep;
    private volatile boolean running;
    private int sentCount;

    public SendQueueThread(MainApp client) {
        this.client = client;
        this.initialized = false;
        this.moreChunksThanSteps = false;
        this.progressScale = 0;
        this.progressStep = 0;
        this.sentCount = 0;
    }

    /**
     * Takes effect when the outer loop is back at its top or while it polls for the connection. A
     * thread blocked in the last wait() keeps blocking until the queue is notified.
     */
    public void requestStop() {
        this.running = false;
    }

    public void run() {
        try {
            this.running = true;
            while (this.running) {
                if (MainApp.getQueue(this.client) == null) {
                    MainApp.setQueue(this.client, new Vector());
                }
                if (!this.initialized) {
                    this.client.chunkCount = (int) (this.client.totalSize / 4096);
                    if (this.client.chunkCount == 0 || this.client.totalSize % 4096 != 0) {
                        this.client.chunkCount++;
                    }
                    // With more chunks than progress steps, several chunks share one step
                    if (this.client.chunkCount > MainApp.progressListener.getMaxProgress()) {
                        this.moreChunksThanSteps = true;
                    }
                    if (this.moreChunksThanSteps) {
                        // Scale in tenths of a chunk per step. Example: 250 chunks, max 100 gives
                        // 25; after 50 sends the progress is 500 / 25 = 20. The scale is at least
                        // 10 here, so it is never zero.
                        this.progressScale = (this.client.chunkCount * 10) / MainApp.progressListener.getMaxProgress();
                    } else {
                        // Step in tenths of a progress unit per chunk. Example: max 100, 40 chunks
                        // gives 25; after 4 sends the progress is 4 * 25 / 10 = 10. chunkCount is
                        // at least 1 after the increment above.
                        this.progressStep = (MainApp.progressListener.getMaxProgress() * 10) / this.client.chunkCount;
                    }
                    MainApp.getCapabilityStatic().setListener(MainApp.getFileTransferScreen());
                    this.initialized = true;
                }
                // wait() below needs this monitor. Producers must notify this same Vector to wake
                // the thread.
                synchronized (MainApp.getQueue(this.client)) {
                    // Polls every two seconds until connected and ready. The queue monitor is let go
                    // while waiting, so producers can enqueue and notify; a stop request ends the thread.
                    while (true) {
                        if (!this.running) {
                            return;
                        }
                        if (MainApp.getCapabilityStatic().isConnected() && MainApp.isLoggedInStatic()) {
                            break;
                        }
                        try {
                            MainApp.getQueue(this.client).wait(2000);
                        } catch (InterruptedException ex) {
                        }
                    }
                    if (MainApp.getQueue(this.client) != null && MainApp.getQueue(this.client).size() > 0) {
                        // Only the head is sent, as the next chunk of the upload. It is removed only
                        // after sendChunk returns. Without a transfer id it stays queued.
                        String chunk = (String) MainApp.getQueue(this.client).firstElement();
                        if (MainApp.getTransferId(this.client) != null) {
                            MainApp.getCapabilityStatic().setListener(MainApp.getFileTransferScreen());
                            MainApp.getCapabilityStatic().sendChunk(MainApp.getTransferId(this.client), chunk, MainApp.getChunkIndex(this.client));
                            MainApp.getQueue(this.client).removeElementAt(0);
                            MainApp.incrementChunkIndex(this.client);
                            this.sentCount++;
                            if (MainApp.progressListener != null) {
                                // The send that reaches chunkCount reports completion instead of
                                // progress.
                                if (this.sentCount != this.client.chunkCount) {
                                    if (!this.moreChunksThanSteps) {
                                        MainApp.progressListener.onProgress((this.sentCount * this.progressStep) / 10);
                                    } else {
                                        MainApp.progressListener.onProgress((this.sentCount * 10) / this.progressScale);
                                    }
                                } else {
                                    MainApp.progressListener.onComplete();
                                }
                            }
                        }
                    }
                    try {
                        // At most one packet is sent per wake-up; the thread waits only when
                        // nothing is left to send, so a notify that came while it was busy is not lost.
                        if (MainApp.getQueue(this.client).size() == 0 && !MainApp.isAllChunksQueued(this.client)) {
                            MainApp.getQueue(this.client).wait();
                        }
                    } catch (InterruptedException ex2) {
                    }
                    // The upload is closed (finishTransfer) and the queue reset only once the last
                    // chunk is queued and nothing is left to send.
                    if (MainApp.isAllChunksQueued(this.client) && (MainApp.getQueue(this.client) == null || MainApp.getQueue(this.client).size() == 0)) {
                        MainApp.getCapabilityStatic().setListener(MainApp.getFileTransferScreen());
                        MainApp.getCapabilityStatic().finishTransfer(MainApp.getTransferId(this.client), MainApp.getTransferContacts(this.client));
                        this.client.resetQueue();
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            MainApp.showConfirmExit();
        }
    }
}

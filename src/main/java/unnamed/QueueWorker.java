package unnamed;

/**
 * The constructor starts its own thread, which sends queued payloads until the pool becomes
 * inactive.
 */
public class QueueWorker implements Runnable {
   private final ChatSession pool;
   private String currentItem;
   private long lastSendTime;

   public QueueWorker(ChatSession parent) {
      this.pool = parent;
      new Thread(this).start();
   }

   public void run() {
      try {
         // Starting at 0 makes the first poll fire as soon as a session id exists.
         long l = 0L;
         this.lastSendTime = System.currentTimeMillis();

         while(ChatSession.isAlive(this.pool)) {
            // The loop holds the queue's monitor. wait() releases it, and a notify on the same
            // vector wakes the worker early.
            synchronized(ChatSession.getOutgoing(this.pool)) {
               if (ChatSession.getOutgoing(this.pool).size() > 0) {
                  // Drains in FIFO order. A terminating payload clears the active state, signals
                  // the result handler with null and stops the drain.
                  while(ChatSession.getOutgoing(this.pool).size() > 0) {
                     this.currentItem = (String)ChatSession.getOutgoing(this.pool).elementAt(0);
                     ChatSession.getOutgoing(this.pool).removeElementAt(0);
                     ChatSession.post(this.pool, this.currentItem);
                     if (ChatSession.hasTerminate(this.pool, this.currentItem)) {
                        this.pool.stop();
                        ChatSession.getResultQueue(this.pool).reportError(null);
                        break;
                     }
                  }

                  // The loop condition is now false, so continue ends the thread.
                  if (!ChatSession.isAlive(this.pool)) {
                     continue;
                  }

                  // Poll the server once the polling interval has passed in an open session.
                  if (ChatSession.getSessionId(this.pool) != null && System.currentTimeMillis() - l > ChatSession.getPollingInterval(this.pool)) {
                     ChatSession.enqueueFor(this.pool, ChatSession.createPollBody(this.pool));
                     l = System.currentTimeMillis();
                  }
               }

               // With an empty queue the worker sleeps out the rest of the 10 s window; for
               // example, 4000 ms since the last send gives a 6000 ms wait. Otherwise the window
               // restarts and a poll may be queued.
               long difference = System.currentTimeMillis() - this.lastSendTime;
               if (difference < 10000L && ChatSession.getOutgoing(this.pool).size() == 0) {
                  try {
                     ChatSession.getOutgoing(this.pool).wait(10000L - difference);
                  } catch (InterruptedException e) {
                  }
               } else {
                  this.lastSendTime = System.currentTimeMillis();
                  if (ChatSession.getSessionId(this.pool) != null && System.currentTimeMillis() - l > ChatSession.getPollingInterval(this.pool)) {
                     ChatSession.enqueueFor(this.pool, ChatSession.createPollBody(this.pool));
                     l = System.currentTimeMillis();
                  }
               }
            }
         }
      } catch (OutOfMemoryError e) {
         // Out-of-memory is handed to the controller, and this thread then ends.
         MainApp.showConfirmExit();
      }

   }
}

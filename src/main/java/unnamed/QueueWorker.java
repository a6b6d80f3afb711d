/*
 * Runs the send loop for a session: it takes queued strings in order and posts each one, holding
 * the outgoing vector's monitor throughout. When a session id exists and the polling interval has
 * passed, it adds a poll body to the queue. When idle, it waits on the vector for the rest of a 10
 * second window, so a notify on the vector wakes it early.
 */
package unnamed;

/**
 * The constructor starts its own thread, which sends queued payloads until the session becomes
 * inactive.
 */
public class QueueWorker implements Runnable {
   private final ChatSession session;
   private String currentItem;
   /**
    * Start of the current 10 second window, reset when the window runs out.
    */
   private long lastSendTime;

   public QueueWorker(ChatSession session) {
      this.session = session;
      new Thread(this).start();
   }

   public void run() {
      try {
         long lastPollTime = 0L;
         this.lastSendTime = System.currentTimeMillis();

         while(ChatSession.isAlive(this.session)) {
            // The monitor is held here because the wait below needs it.
            synchronized(ChatSession.getOutgoing(this.session)) {
               if (ChatSession.getOutgoing(this.session).size() > 0) {
                  while(ChatSession.getOutgoing(this.session).size() > 0) {
                     this.currentItem = (String)ChatSession.getOutgoing(this.session).elementAt(0);
                     ChatSession.getOutgoing(this.session).removeElementAt(0);
                     ChatSession.post(this.session, this.currentItem);
                     // A terminate payload stops the session and reports a null error to the
                     // result queue, ending the drain.
                     if (ChatSession.hasTerminate(this.session, this.currentItem)) {
                        this.session.stop();
                        ChatSession.getResultQueue(this.session).reportError(null);
                        break;
                     }
                  }

                  // continue goes back to the loop test, which then fails and ends the thread.
                  if (!ChatSession.isAlive(this.session)) {
                     continue;
                  }

                  // Poll the server once the polling interval has passed in an open session.
                  if (ChatSession.getSessionId(this.session) != null && System.currentTimeMillis() - lastPollTime > ChatSession.getPollingInterval(this.session)) {
                     ChatSession.enqueueFor(this.session, ChatSession.createPollBody(this.session));
                     lastPollTime = System.currentTimeMillis();
                  }
               }

               // With 3000 ms passed and an empty queue it waits 7000 ms. When the window is used
               // up or items are waiting, it starts a new window and may add a poll body.
               long difference = System.currentTimeMillis() - this.lastSendTime;
               if (difference < 10000L && ChatSession.getOutgoing(this.session).size() == 0) {
                  try {
                     ChatSession.getOutgoing(this.session).wait(10000L - difference);
                  } catch (InterruptedException e) {
                  }
               } else {
                  this.lastSendTime = System.currentTimeMillis();
                  if (ChatSession.getSessionId(this.session) != null && System.currentTimeMillis() - lastPollTime > ChatSession.getPollingInterval(this.session)) {
                     ChatSession.enqueueFor(this.session, ChatSession.createPollBody(this.session));
                     lastPollTime = System.currentTimeMillis();
                  }
               }
            }
         }
      } catch (OutOfMemoryError e) {
         // Running out of memory asks the user to exit, and the thread then ends.
         MainApp.showConfirmExit();
      }

   }
}

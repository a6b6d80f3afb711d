/*
 * A worker thread that starts itself on construction and passes queued XmlNode objects, first in
 * first out, to a Capability callback one at a time. For each node it also adds the byte length of
 * node.toBytes() to the callback's received count. enqueue and halt share the queue's monitor with
 * run's wait, so either one wakes the loop. reportFailure and reportError halt the worker before
 * passing the exception on. A node taken off the queue while no callback is set is dropped.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class QueueWorker2 extends Thread {
    private Vector queue;
    private Capability callback = null;
    private boolean running;
    
    public QueueWorker2() {
        queue = new Vector();
        // Set before the thread starts, so that a halt that comes before run() begins holds.
        running = true;
        start();
    }
    
    public void halt() {
        running = false;
        // The notify wakes run from wait so that it sees running is false and leaves the loop.
        synchronized (queue) {
            queue.notify();
        }
    }

    public void enqueue(XmlNode node) {
        synchronized (queue) {
            queue.addElement(node);
            queue.notify();
        }
    }
    
    public void run() {
        try {
            while (running) {
                XmlNode node;
                synchronized (queue) {
                    // When wait returns, node is still null, so the loop goes round again and
                    // checks running and the queue before doing any work.
                    node = null;
                    if (queue.size() > 0) {
                        node = (XmlNode) queue.elementAt(0);
                        queue.removeElementAt(0);
                    } else {
                        try {
                            queue.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }

                if (node != null && callback != null) {
                    // Processing runs outside the lock, so enqueue callers are not blocked while a
                    // node is handled.
                    callback.processNode(node);
                    callback.addReceivedBytes(node.toBytes().length);
                }
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory ends the thread after asking the app to show its exit
            // confirmation.
            MainApp.showConfirmExit();
        }
    }
    
    public void reportFailure(Exception error) {
        halt();
        if (callback != null) {
            callback.handleFailure(error);
        }
    }

    public void reportError(Exception error) {
        halt();
        if (callback != null) {
            callback.handleError(error);
        }
    }
    
    public void deliverStreamOpen(Hashtable attributes) {
        if (callback != null) {
            callback.handleStreamOpen(attributes);
        }
    }
    
    public void setCallback(Capability callback) {
        this.callback = callback;
    }
}

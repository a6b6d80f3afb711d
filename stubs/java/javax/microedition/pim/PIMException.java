/*
 * Stand-in for JSR-75's javax.microedition.pim.PIMException: MicroEmulator 2.0.4 has no PIM
 * package, so this declares (with the standard signature) only the members the client calls.
 * On a real handset the platform's class is used instead.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String detailMessage) {
        super(detailMessage);
    }
}

/*
 * Stand-in for JSR-75's javax.microedition.pim.PIMList: MicroEmulator 2.0.4 has no PIM package,
 * so this declares (with the standard signatures) only the members the client calls. On a real
 * handset the platform's interface is used instead.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    /** The list's items (for a contact list, Contact objects). */
    Enumeration items() throws PIMException;

    void close() throws PIMException;
}

/*
 * Stand-in for JSR-75's javax.microedition.pim.Contact: MicroEmulator 2.0.4 has no PIM package,
 * so this declares (with the standard values) only the members the client uses. On a real
 * handset the platform's interface is used instead.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {
    /** The structured name: a string array indexed by NAME_FAMILY, NAME_GIVEN, ... */
    int NAME = 106;
    /** Telephone numbers, each with its attributes (ATTR_HOME, ATTR_MOBILE, ...). */
    int TEL = 115;
    int NAME_FAMILY = 0;
    int NAME_GIVEN = 1;
}

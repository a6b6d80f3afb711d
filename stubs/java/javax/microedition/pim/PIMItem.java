/*
 * Stand-in for JSR-75's javax.microedition.pim.PIMItem: MicroEmulator 2.0.4 has no PIM package,
 * so this declares (with the standard signatures) only the members the client calls. On a real
 * handset the platform's interface is used instead.
 */
package javax.microedition.pim;

public interface PIMItem {
    /** How many values the field holds (0 when it is empty). */
    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    /** The attribute bits (Contact.ATTR_*) of a value, 0 for none. */
    int getAttributes(int field, int index);
}

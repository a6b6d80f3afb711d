/*
 * Stand-in for JSR-75's javax.microedition.pim.ContactList: MicroEmulator 2.0.4 has no PIM
 * package. The client calls only the members it inherits from PIMList. On a real handset the
 * platform's interface is used instead.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {
}

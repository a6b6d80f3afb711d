/*
 * Stand-in for JSR-75's javax.microedition.pim.PIM: MicroEmulator 2.0.4 has no PIM package, so
 * this declares (with the standard values) only the members the client calls, and serves the
 * phone book from a text file instead of the handset's contacts: the path in the system property
 * microedition.pim.contacts, by default stubs/pim/contacts.txt (relative to the working
 * directory). The client only looks for the phone book when microedition.pim.version is set.
 * On a real handset the platform's class is used instead.
 *
 * File format (UTF-8), one contact a line, '#' starts a comment line:
 *   given name|family name|type:number,type:number,...
 * type is one of asst, auto, fax, home, mobile, other, pager, preferred, sms, work (the JSR-75
 * Contact.ATTR_* bits; join several with '+', e.g. mobile+preferred) or none.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static PIM instance;

    protected PIM() {
    }

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new FilePhoneBook();
        }
        return instance;
    }

    /** Opens the default list of the type (only CONTACT_LIST here). */
    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;

    /** The phone book read from the stand-in's contacts file, afresh at each openPIMList. */
    private static final class FilePhoneBook extends PIM {
        /** JSR-75 Contact.ATTR_* names and bits. */
        private static final String[] ATTR_NAMES = { "asst", "auto", "fax", "home", "mobile", "other", "pager", "preferred",
                "sms", "work" };
        private static final int[] ATTR_BITS = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512 };

        public PIMList openPIMList(int pimListType, int mode) throws PIMException {
            if (pimListType != CONTACT_LIST) {
                throw new PIMException("only the contact list is offered");
            }
            String path = System.getProperty("microedition.pim.contacts", "stubs/pim/contacts.txt");
            Vector contacts = new Vector();
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
                try {
                    int lineNumber = 0;
                    for (String line; (line = in.readLine()) != null;) {
                        lineNumber++;
                        line = line.trim();
                        if (line.length() > 0 && !line.startsWith("#")) {
                            contacts.addElement(parse(line, path + ":" + lineNumber));
                        }
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new PIMException("the phone book " + path + " can't be read: " + e.getMessage());
            }
            return new FileContactList(contacts);
        }

        private static FileContact parse(String line, String where) throws PIMException {
            String[] parts = line.split("\\|", -1);
            if (parts.length != 3) {
                throw new PIMException(where + ": expected given|family|type:number,...");
            }
            String[] name = new String[5];
            name[Contact.NAME_GIVEN] = blankToNull(parts[0]);
            name[Contact.NAME_FAMILY] = blankToNull(parts[1]);
            Vector numbers = new Vector();
            Vector attributes = new Vector();
            String[] phones = parts[2].trim().length() == 0 ? new String[0] : parts[2].split(",");
            for (int i = 0; i < phones.length; i++) {
                int colon = phones[i].indexOf(':');
                if (colon < 0 || phones[i].substring(colon + 1).trim().length() == 0) {
                    throw new PIMException(where + ": a number is written type:number");
                }
                attributes.addElement(Integer.valueOf(attributes(phones[i].substring(0, colon).trim(), where)));
                numbers.addElement(phones[i].substring(colon + 1).trim());
            }
            return new FileContact(name[0] == null && name[1] == null ? null : name, numbers, attributes);
        }

        private static int attributes(String types, String where) throws PIMException {
            if (types.equals("none")) {
                return 0;
            }
            int bits = 0;
            String[] names = types.split("\\+");
            for (int i = 0; i < names.length; i++) {
                int k = 0;
                while (k < ATTR_NAMES.length && !ATTR_NAMES[k].equals(names[i].trim())) {
                    k++;
                }
                if (k == ATTR_NAMES.length) {
                    throw new PIMException(where + ": unknown number type " + names[i]);
                }
                bits |= ATTR_BITS[k];
            }
            return bits;
        }

        private static String blankToNull(String s) {
            return s.trim().length() == 0 ? null : s.trim();
        }
    }

    private static final class FileContactList implements ContactList {
        private Vector contacts;

        FileContactList(Vector contacts) {
            this.contacts = contacts;
        }

        public Enumeration items() throws PIMException {
            if (contacts == null) {
                throw new PIMException("the list is closed");
            }
            return ((Vector) contacts.clone()).elements();
        }

        public void close() throws PIMException {
            if (contacts == null) {
                throw new PIMException("the list is already closed");
            }
            contacts = null;
        }
    }

    private static final class FileContact implements Contact {
        /** The NAME array, or null when the contact has no name. */
        private final String[] name;
        private final Vector numbers;
        private final Vector attributes;

        FileContact(String[] name, Vector numbers, Vector attributes) {
            this.name = name;
            this.numbers = numbers;
            this.attributes = attributes;
        }

        public int countValues(int field) {
            if (field == NAME) {
                return name == null ? 0 : 1;
            }
            if (field == TEL) {
                return numbers.size();
            }
            throw new IllegalArgumentException("field " + field + " is not offered");
        }

        public String getString(int field, int index) {
            if (field != TEL) {
                throw new IllegalArgumentException("field " + field + " is not a string field");
            }
            return (String) numbers.elementAt(index);
        }

        public String[] getStringArray(int field, int index) {
            if (field != NAME) {
                throw new IllegalArgumentException("field " + field + " is not a string array field");
            }
            if (name == null || index != 0) {
                throw new IndexOutOfBoundsException("index " + index);
            }
            return (String[]) name.clone();
        }

        public int getAttributes(int field, int index) {
            if (field == TEL) {
                return ((Integer) attributes.elementAt(index)).intValue();
            }
            if (field == NAME) {
                getStringArray(field, index);
                return 0;
            }
            throw new IllegalArgumentException("field " + field + " is not offered");
        }
    }
}

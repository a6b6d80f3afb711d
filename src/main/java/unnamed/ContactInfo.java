package unnamed;

/**
 * Definition of a contact.
 */
public class ContactInfo {
    private int[] numberTypes;
    private String[] numbers;

    private String firstName;
    private String lastName;

    public int recordId;

    public String[] getNumbers() {
        return numbers;
    }
    public int[] getNumberTypes() {
        return numberTypes;
    }
    public String getLastName() {
        return lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * "Ann" and "Lee" give "Ann Lee". An empty or null first name gives just the last name.
     * Without a last name, the first name is returned even if it is null.
     */
    public String getFullName() {
        if (lastName != null) {
            if (lastName.length() != 0) {
                if (firstName != null && firstName.length() != 0) {
                    return firstName + " " + lastName;
                } else
                    return lastName;
            }
        }
        return firstName;
    }

    public ContactInfo(String firstName, String lastName, String[] numbers, int[] numberTypes) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.numbers = numbers;
        this.numberTypes = numberTypes;
    }

    /**
     * The comparison ignores case. Either full name being null throws.
     */
    public boolean sameName(ContactInfo o) {
        return getFullName().toLowerCase().equals(o.getFullName().toLowerCase());
    }
}

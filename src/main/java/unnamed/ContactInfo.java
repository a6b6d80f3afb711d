package unnamed;

/**
 * Definition of a contact.
 */
public class ContactInfo {
    private int[] ids;
    private String[] aliases;

    private String displayName;
    private String nickname;

    public int flag;

    public String[] getAliases() {
        return aliases;
    }
    public int[] getIds() {
        return ids;
    }
    public String getNickname() {
        return nickname;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * "Ann" and "Lee" give "Ann Lee". An empty or null display name gives just the nickname.
     * Without a nickname, the display name is returned even if it is null.
     */
    public String getFullName() {
        if (nickname != null) {
            if (nickname.length() != 0) {
                if (displayName != null && displayName.length() != 0) {
                    return displayName + " " + nickname;
                } else
                    return nickname;
            }
        }
        return displayName;
    }

    public ContactInfo(String displayName, String nickname, String[] aliases, int[] ids) {
        this.displayName = displayName;
        this.nickname = nickname;
        this.aliases = aliases;
        this.ids = ids;
    }

    /**
     * The comparison ignores case. Either full name being null throws.
     */
    public boolean sameName(ContactInfo o) {
        return getFullName().toLowerCase().equals(o.getFullName().toLowerCase());
    }
}

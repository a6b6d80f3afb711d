package unnamed;

/**
 * The user's login record: credentials, server, the own presence status and status text, and
 * the own nickname and avatar. MessageStore keeps it in the "login" record store.
 */
public class LoginInfo {
    public String userName;
    public String password;
    /** Server alias or address; null means the default server. */
    public String server;
    public boolean rememberPassword;
    /** Login type chosen on the form: 1, 2 or 4. */
    public int accountType = 1;
    /** Own presence show code: 0 online, 2 away, 4 busy. */
    public int status;
    /** Own status (mood) text sent with presence; may be null. */
    public String statusMessage;
    public String nickname;
    public String avatar;
    /** The server holds a nickname for the user (from the nickname reply). */
    public boolean hasNickname;
    /** The "allowbuzz" value of the settings reply ("True"/"False"), or null before it arrives. */
    public String allowBuzz;

    public LoginInfo(String userName, String password, String server, boolean rememberPassword) {
        this.userName = userName;
        this.password = password;
        this.server = server;
        this.rememberPassword = rememberPassword;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /** The status text for presence and for the header; "" when none is set. */
    public String getStatusText() {
        return statusMessage == null ? "" : statusMessage;
    }

    /** The nickname announced with presence, or null. */
    public String getStatusExtra() {
        if (nickname == null || nickname.length() == 0)
            return null;
        return nickname;
    }

    /** The own name shown in the header: the nickname, else the user name. */
    public String getName() {
        if (nickname != null && nickname.length() > 0)
            return nickname;
        return userName;
    }
}

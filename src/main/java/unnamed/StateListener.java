package unnamed;

/**
 * Events of the XMPP session (Capability) for the controller. MainApp implements it with the
 * on* methods of the same names; the session calls them from its reader or worker thread.
 */
public interface StateListener {
    /** The transport could not be opened. */
    void onConnectionError();

    /** 1 the link was lost while logged in, 2 the link is back. */
    void onConnectionEvent(int event);

    /** The session ended; error is true when it ended through a failure. */
    void onDisconnected(boolean error);

    /** A presence that is not an iq reply. */
    void onPresence(PresenceStanza presence);

    /** The result of the roster request. */
    void onRoster(Account[] contacts);

    /** A roster push (iq set in jabber:iq:roster). */
    void updateRoster(Account[] contacts);

    /** A one-to-one message; state is the chat state code (11..15) or -1. */
    void onMessage(Account sender, String text, String time, int state);

    /** A message of a chat room the user joined. */
    void onRoomMessage(Object room, Account sender, String text, String time);

    /** An invitation into a group chat of a contact group. */
    void onGroupMessage(AccountList group, Account contact);

    /** An incoming call notice: the caller and where it comes from ("widget" or null). */
    void onIncomingCall(String jid, String source);

    /** A voicemail notice message. */
    void onVoicemail(MessageStanza message);

    /** A file notice message. */
    void onFileReceived(MessageStanza message);

    /** A location shared with the user (iq set in chatapp:iq:location), to show on a map. */
    void showLocation(IqStanza iq);

    /** An iq of a file transfer, for the open transfer screen. */
    void onTransferIq(IqStanza iq, int type);

    /** The subject or info text of a chat room. */
    void addRoomInfo(Object room, String text);
}

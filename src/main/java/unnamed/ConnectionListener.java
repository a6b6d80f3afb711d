package unnamed;

//-----------------------------------------------------------------------
// ConnectionListener -- Result of a plain HTTP request made through
// XmppConnection (the SMS password request).
//-----------------------------------------------------------------------

public interface ConnectionListener {

/**
 * The server answered <result>text</result>.
 */
    void onSuccess(String text);

/**
 * The server answered <error>text</error>.
 */
    void onError(String text);

/**
 * The request failed: an HTTP status other than 200, an I/O error
 * (its message) or a SecurityException (null).
 */
    void onFailure(String message);
}

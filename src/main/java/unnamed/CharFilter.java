package unnamed;

/**
 * Decides which characters end a token of the XML reader (ChatSession.readToken).
 */
public interface CharFilter {
    boolean matches(int ch);
}

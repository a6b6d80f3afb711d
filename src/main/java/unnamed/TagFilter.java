package unnamed;

/**
 * The tag CharFilter of ChatSession's XML reader: inside a tag a token ends at a space (another
 * attribute follows) or at '>' (the tag is complete).
 */
public class TagFilter implements CharFilter {
    public TagFilter(ChatSession parser) {
    }

    public boolean matches(int ch) {
        return ch == ' ' || ch == '>';
    }
}

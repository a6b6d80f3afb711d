package unnamed;

import java.io.IOException;

/**
 * Thrown by the XML reader when the stream ends before a token starts; it ends parsing quietly.
 */
public class EndOfStreamException extends IOException {
    public EndOfStreamException() {
        super();
    }
}

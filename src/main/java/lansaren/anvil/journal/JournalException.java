/*
 * Unchecked error raised when journal meta or records fail validation.
 */
package lansaren.anvil.journal;

public class JournalException extends RuntimeException {

    public JournalException(final String message) {
        super(message);
    }

}

// A small stand-in for the outside gflog logging library, which no registry serves.
package lansaren.gflog;

/**
 * Text sink whose appends chain.
 */
public interface AppendableEntry {

    AppendableEntry append(CharSequence value);

    AppendableEntry append(char value);

    AppendableEntry append(int value);

    AppendableEntry append(long value);

    AppendableEntry append(Object value);

}

/*
 * Collects appended chars, numbers, sequences and objects into one StringBuilder. Each append
 * returns this, so calls can be chained.
 */
package lansaren.anvil.util;

import lansaren.gflog.AppendableEntry;

/**
 * An AppendableEntry over a StringBuilder; toString returns the text.
 */
public final class AppendableEntryBuilder implements AppendableEntry {

    private final StringBuilder builder;

    /**
     * The capacity is only the starting size; the builder grows past it as needed.
     */
    public AppendableEntryBuilder(final int capacity) {
        this.builder = new StringBuilder(capacity);
    }

    @Override
    public AppendableEntry append(final CharSequence value) {
        builder.append(value);
        return this;
    }

    @Override
    public AppendableEntry append(final char value) {
        builder.append(value);
        return this;
    }

    @Override
    public AppendableEntry append(final int value) {
        builder.append(value);
        return this;
    }

    @Override
    public AppendableEntry append(final long value) {
        builder.append(value);
        return this;
    }

    @Override
    public AppendableEntry append(final Object value) {
        // StringBuilder.append(Object) writes the text null for a null value and otherwise writes
        // the value's toString.
        builder.append(value);
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }

}

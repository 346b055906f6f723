/*
 * Holds one mutable sequence number, with Long.MIN_VALUE meaning unset, so that a single instance
 * can be refilled after reuse, copied from any SequenceReset and printed as JSON-like text.
 */
package lansaren.anvil.message;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.anvil.util.Reusable;
import lansaren.anvil.util.annotation.Required;
import lansaren.gflog.AppendableEntry;

public class MutableSequenceReset
        implements SequenceReset, Reusable
{
    /**
     * Because Long.MIN_VALUE is the unset marker, setSequence(Long.MIN_VALUE) leaves hasSequence
     * false and drops the field from the appendTo output.
     */
    @Required
    protected long sequence = Long.MIN_VALUE;

    public MutableSequenceReset() {
    }

    public MutableSequenceReset(SequenceReset object) {
        this.sequence = object.getSequence();
    }

    public final void setSequence(@Required long sequence) {
        this.sequence = sequence;
    }

    @Required
    public final long getSequence() {
        return sequence;
    }

    public final boolean hasSequence() {
        return sequence != Long.MIN_VALUE;
    }

    public void reuse() {
        this.sequence = Long.MIN_VALUE;
    }

    /**
     * Overwrites the sequence with the value the source reports, even when that value is the unset
     * marker.
     */
    public void copyFrom(SequenceReset object) {
        this.sequence = object.getSequence();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;

        if (!(object instanceof SequenceReset))
            return false;

        SequenceReset that = (SequenceReset) object;
        if (sequence != that.getSequence())
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // This is equal to Long.hashCode(sequence). A sequence of 7 hashes to 7, while -1 and 0
        // both give 0.
        int hash = 0;
        hash = 31 * hash + java.lang.Long.hashCode(sequence);
        return hash;
    }

    public MutableSequenceReset copy() {
        return new MutableSequenceReset(this);
    }

    public void appendTo(AppendableEntry entry) {
        // For sequence 12 this prints {"$type":"SequenceReset","sequence":12}; when the sequence
        // is unset only the type entry is printed.
        entry.append("{\"$type\":\"SequenceReset\"");
        if (hasSequence()) {
            entry.append(",\"sequence\":");
            entry.append(getSequence());
        }
        entry.append('}');
    }

    public String toString() {
        AppendableEntryBuilder entry = new AppendableEntryBuilder(32);
        appendTo(entry);
        return entry.toString();
    }
}

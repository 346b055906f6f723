/*
 * Holds one mutable delta value that can be set, cleared with reuse and copied, with
 * Long.MIN_VALUE marking an unset delta. appendTo writes a JSON-like object that leaves the delta
 * out while it is unset, and toString returns that text.
 */
package lansaren.anvil.message;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.anvil.util.Reusable;
import lansaren.anvil.util.annotation.Required;
import lansaren.gflog.AppendableEntry;

public class MutableSequenceFiller
        implements SequenceFiller, Reusable
{
    @Required
    protected long delta = Long.MIN_VALUE;

    public MutableSequenceFiller() {
    }

    public MutableSequenceFiller(SequenceFiller object) {
        this.delta = object.getDelta();
    }

    public final void setDelta(@Required long delta) {
        this.delta = delta;
    }

    @Required
    public final long getDelta() {
        return delta;
    }

    public final boolean hasDelta() {
        return delta != Long.MIN_VALUE;
    }

    public void reuse() {
        this.delta = Long.MIN_VALUE;
    }

    public void copyFrom(SequenceFiller object) {
        this.delta = object.getDelta();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;

        if (!(object instanceof SequenceFiller))
            return false;

        // Accepts any SequenceFiller implementation and compares only the delta, read through
        // getDelta.
        SequenceFiller that = (SequenceFiller) object;
        if (delta != that.getDelta())
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // With one field and a starting hash of 0, the result equals Long.hashCode(delta), which
        // XORs the high and low 32-bit halves, so delta -1 and delta 0 both hash to 0.
        int hash = 0;
        hash = 31 * hash + java.lang.Long.hashCode(delta);
        return hash;
    }

    public MutableSequenceFiller copy() {
        return new MutableSequenceFiller(this);
    }

    public void appendTo(AppendableEntry entry) {
        // An unset filler prints as {"$type":"SequenceFiller"}, and delta 4 gives
        // {"$type":"SequenceFiller","delta":4}.
        entry.append("{\"$type\":\"SequenceFiller\"");
        if (hasDelta()) {
            entry.append(",\"delta\":");
            entry.append(getDelta());
        }
        entry.append('}');
    }

    public String toString() {
        AppendableEntryBuilder entry = new AppendableEntryBuilder(32);
        appendTo(entry);
        return entry.toString();
    }
}

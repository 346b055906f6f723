/*
 * Carries the service id of a shutdown response in one mutable long annotated @Alphanumeric, with
 * Long.MIN_VALUE standing for unset. The value comes in through setServiceId, the copy constructor
 * or copyFrom, and reuse clears it. It goes out through appendTo, which toString uses to build its
 * string.
 */
package lansaren.anvil.message;

import lansaren.anvil.util.Reusable;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Required;
import lansaren.gflog.AppendableEntry;

public class MutableShutdownResponse
        implements ShutdownResponse, Reusable
{
    /**
     * Setting Long.MIN_VALUE explicitly cannot be told apart from never setting the id.
     */
    @Required @Alphanumeric
    protected long serviceId = Long.MIN_VALUE;

    public MutableShutdownResponse() {
    }

    public MutableShutdownResponse(ShutdownResponse object) {
        this.serviceId = object.getServiceId();
    }

    public final void setServiceId(@Required @Alphanumeric long serviceId) {
        this.serviceId = serviceId;
    }

    @Required @Alphanumeric
    public final long getServiceId() {
        return serviceId;
    }

    public final boolean hasServiceId() {
        return serviceId != Long.MIN_VALUE;
    }

    public void reuse() {
        this.serviceId = Long.MIN_VALUE;
    }

    /**
     * Takes the source id as it is, so an unset source leaves this instance unset as well.
     */
    public void copyFrom(ShutdownResponse object) {
        this.serviceId = object.getServiceId();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;

        // Equality needs only a ShutdownResponse with the same id, whatever its concrete class.
        if (!(object instanceof ShutdownResponse))
            return false;

        ShutdownResponse that = (ShutdownResponse) object;
        if (serviceId != that.getServiceId())
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash = 31 * hash + java.lang.Long.hashCode(serviceId);
        return hash;
    }

    public MutableShutdownResponse copy() {
        return new MutableShutdownResponse(this);
    }

    public void appendTo(AppendableEntry entry) {
        entry.append("{\"$type\":\"ShutdownResponse\"");
        // When the id is unset the output is just {"$type":"ShutdownResponse"}. Otherwise
        // JsonUtil.appendAlphanumeric writes the id after a comma and a space.
        if (hasServiceId()) {
            entry.append(", \"serviceId\":");
            lansaren.anvil.util.JsonUtil.appendAlphanumeric(getServiceId(), entry);
        }
        entry.append('}');
    }

    public String toString() {
        lansaren.anvil.util.AppendableEntryBuilder entry = new lansaren.anvil.util.AppendableEntryBuilder(64);
        appendTo(entry);
        return entry.toString();
    }
}

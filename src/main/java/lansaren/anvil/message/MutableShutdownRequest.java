/*
 * Holds the service id of a shutdown request as one mutable long marked @Alphanumeric, with
 * Long.MIN_VALUE meaning unset. Instances are filled by setServiceId or copied from any
 * ShutdownRequest, and reuse clears them. They are compared by service id alone and rendered
 * through appendTo, which toString wraps.
 */
package lansaren.anvil.message;

import lansaren.anvil.util.Reusable;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Required;
import lansaren.gflog.AppendableEntry;

public class MutableShutdownRequest
        implements ShutdownRequest, Reusable
{
    @Required @Alphanumeric
    protected long serviceId = Long.MIN_VALUE;

    public MutableShutdownRequest() {
    }

    public MutableShutdownRequest(ShutdownRequest object) {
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

    /**
     * Restores the unset marker, so hasServiceId returns false and appendTo leaves out the id.
     */
    public void reuse() {
        this.serviceId = Long.MIN_VALUE;
    }

    public void copyFrom(ShutdownRequest object) {
        this.serviceId = object.getServiceId();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;

        if (!(object instanceof ShutdownRequest))
            return false;

        // Any ShutdownRequest implementation with the same id counts as equal; its id is read
        // through getServiceId.
        ShutdownRequest that = (ShutdownRequest) object;
        if (serviceId != that.getServiceId())
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Reduces to Long.hashCode(serviceId) because the starting hash is 0.
        int hash = 0;
        hash = 31 * hash + java.lang.Long.hashCode(serviceId);
        return hash;
    }

    public MutableShutdownRequest copy() {
        return new MutableShutdownRequest(this);
    }

    public void appendTo(AppendableEntry entry) {
        entry.append("{\"$type\":\"ShutdownRequest\"");
        if (hasServiceId()) {
            // Unlike the numeric messages, this separator has a space after the comma, and the id
            // goes through JsonUtil.appendAlphanumeric instead of being appended as a plain
            // number.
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

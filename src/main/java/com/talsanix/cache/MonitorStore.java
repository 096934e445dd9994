package com.talsanix.cache;

import com.talsanix.client.entities.MonitorJsonEnvelope;

import java.util.Collection;
import java.util.List;

/**
 * An API to a monitor storage.
 */
public interface MonitorStore
{
    /**
     * Asks for the number of stored monitor entries.
     * @return The number of monitor entries, returns 0 if there are none stored.
     */
    public int getNumOfStoredMonitors();

    /**
     * Get stored MonitorJsonEnvelope objects, up to a given number of entries, and earmark them.
     * @param skipEarmarked Whether or not to skip earmarked monitors.
     * @param count The maximum number of requested monitor entries.
     * @return A list of the requested monitor entries. Null if there are none.
     */
    public List<MonitorJsonEnvelope> getStoredMonitors(boolean skipEarmarked, int count);

    /**
     * Bulk inserts monitor objects into storage.
     * @param monitors The list of monitors object to store.
     */
    public void insertBulk(Collection<MonitorJsonEnvelope> monitors);

    /**
     * Clears the provided monitor objects from storage.
     * @param monitors The monitors to clear.
     */
    public void clearSet(List<MonitorJsonEnvelope> monitors);

    /**
     * Clear all earmarks.
     */
    public void clearAllEarmarks();

}

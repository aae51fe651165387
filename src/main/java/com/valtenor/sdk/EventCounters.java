/*
 * Holds a named set of RssiFilter counters keyed by counter name, together with a creation time,
 * an update time and the id passed in as previousScanId. increment and merge both lock the
 * counters map, so updates from concurrent callers are serialized.
 */
package com.valtenor.sdk;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class EventCounters {

    private String name;
    private Date createdAt;
    private Date updatedAt;
    private String key;
    private Map counters = new HashMap();


    public EventCounters(String name, String previousScanId, Date createdAt) {
        this.name = name;
        this.key = previousScanId;
        this.createdAt = createdAt;
    }

    public String getName() {
        return this.name;
    }


    /**
     * Each entry of the other object replaces any counter of the same name here. A null argument
     * leaves this object unchanged.
     */
    public void merge(EventCounters mergeable) {
        synchronized (this.counters) {
            if (mergeable != null) {
                Set<Map.Entry<String, RssiFilter>> mapEntries = mergeable.getCounters().entrySet();
                for (Map.Entry<String, RssiFilter> mapEntry : mapEntries) {
                    // create a new copy
                    this.counters.put(mapEntry.getKey(), new RssiFilter(mapEntry.getValue()));
                }
            }
        }
    }

    public void increment(String counterName, int rssi) {
        synchronized (this.counters) {
            // The first sample for a name creates its filter, so counters need no registration
            // step.
            RssiFilter filter = (RssiFilter) counters.get(counterName);
            if (filter == null) {
                filter = new RssiFilter();
                counters.put(counterName, filter);
            }
            filter.addSample(counterName, rssi);
        }
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getPrevious() {
        return this.key;
    }

    public Date getCreatedAt() {
        return this.createdAt;
    }

    /**
     * Returns the live map that merge and increment lock on, not a copy.
     */
    public Map getCounters() {
        return this.counters;
    }
}

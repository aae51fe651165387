/*
 * Mutable record of a beacon update: an identifier and its type, a label, a version, an update
 * date, enabled and flagged flags, and a list of items. Each is read and written through plain
 * accessors with no checks and no defaults beyond Java's own.
 */
package com.valtenor.sdk;

import java.util.Date;
import java.util.List;

class BeaconUpdateRecord {

    public boolean getEnabled() {
        return enabled;
    }

    public boolean getFlagged() {
        return flagged;
    }



    public BCBeaconUpdates.BCBeaconIdentifierType getIdentifierType() {
        return identifierType;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Returns the stored list itself, without an element type, so callers share it and must cast
     * what they read from it.
     */
    public List getItems() {
        return items;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The Date is kept and returned as the same object, so changing it elsewhere changes this
     * record too.
     */
    public Date getUpdateDate() {
        return updateDate;
    }

    public int getVersion() {
        return version;
    }

    public void setEnabled(boolean inValue) {
        enabled = inValue;
    }

    public void setFlagged(boolean inValue) {
        flagged = inValue;
    }

    public void setIdentifier(String inValue) {
        identifier = inValue;
    }

    public void setIdentifierType(BCBeaconUpdates.BCBeaconIdentifierType inValue) {
        identifierType = inValue;
    }

    public void setItems(List inValue) {
        items = inValue;
    }

    public void setLabel(String inValue) {
        label = inValue;
    }

    public void setUpdateDate(Date inValue) {
        updateDate = inValue;
    }

    public void setVersion(int inValue) {
        version = inValue;
    }

    private BCBeaconUpdates.BCBeaconIdentifierType identifierType;
    private String identifier;
    private List items;
    private Date updateDate;
    private String label;
    private boolean enabled;
    private boolean flagged;
    private int version;
}

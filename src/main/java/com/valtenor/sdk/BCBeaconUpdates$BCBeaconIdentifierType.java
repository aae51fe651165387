package com.valtenor.sdk;

    /**
     * There are no explicit values, so reordering the constants changes their ordinals.
     */
    public enum BCBeaconUpdates$BCBeaconIdentifierType {
        UNKNONW,
        SERIAL_NUMBER,
        BLUETOOTH_ADDRESS,
        BEACON_ID,
        IBEACON_KEY,
        EDDYSTONE_UID
    }

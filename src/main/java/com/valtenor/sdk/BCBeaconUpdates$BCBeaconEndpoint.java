package com.valtenor.sdk;

/**
 * There is a single endpoint, whose value is 0.
 */
public enum BCBeaconUpdates$BCBeaconEndpoint {
        BC_BEACON_ENDPOINT_SERIAL(0);

        private int mValue;

        BCBeaconUpdates$BCBeaconEndpoint(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

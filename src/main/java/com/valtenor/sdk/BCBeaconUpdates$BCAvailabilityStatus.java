package com.valtenor.sdk;

/**
 * The numeric values 0 to 2 come from getValue, and the display names are for presentation.
 */
public enum BCBeaconUpdates$BCAvailabilityStatus {
        BC_AVAILABILITY_STATUS_NOT_DETERMINED("Not determined", 0),     // Unable to determine availability.
        BC_AVAILABILITY_STATUS_NOT_AVAILABLE("Not available", 1),     // The beacon is not available for discovery.
        BC_AVAILABILITY_STATUS_AVAILABLE("Available", 2);        // The beacon is available for discovery.

        private String mDisplayName;
        private int mValue;

        BCBeaconUpdates$BCAvailabilityStatus(String displayName, int value) {
            mDisplayName = displayName;
            mValue = value;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public int getValue() {
            return mValue;
        }
    }

package com.valtenor.sdk;

/**
 * Each type carries a one-byte code from 0x00 to 0x06 and a display name. Use getValue for the
 * code, not the ordinal.
 */
public enum BCBeaconUpdates$BCBeaconSecurityType {
        NONE("BCBeaconSecurityTypeNone", (byte) 0x00),
        LEGACY_TWO_KEY("BCBeaconSecurityTypeLegacyTwoKey", (byte) 0x01),
        PASSCODE("BCBeaconSecurityTypePasscode", (byte) 0x02),
        TRIPLE_KEY("BCBeaconSecurityTypeTripleKey", (byte) 0x03),
        LEGACY("BCBeaconSecurityTypeLegacy", (byte) 0x04),
        TWO_KEY("BCBeaconSecurityTypeTwoKey", (byte) 0x05),
        ONE_KEY("BCBeaconSecurityTypeOneKey", (byte) 0x06);

        private String mDisplayName;
        private byte mValue;

        BCBeaconUpdates$BCBeaconSecurityType(String displayName, byte value) {
            mDisplayName = displayName;
            mValue = value;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public byte getValue() {
            return mValue;
        }
    }

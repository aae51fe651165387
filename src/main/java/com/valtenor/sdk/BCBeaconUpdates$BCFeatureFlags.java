package com.valtenor.sdk;

/**
 * Each flag is a single bit, from bit 0 (0x1) to bit 25 (0x02000000). Flags combine into an int
 * mask with OR and are tested with AND. For example, SECURE_MODE | IBEACON_MODE gives 0x6.
 */
public enum BCBeaconUpdates$BCFeatureFlags {
        TRIPLE_KEY(0x00000001),
        SECURE_MODE(0x00000002),
        IBEACON_MODE(0x00000004),
        IBEACON_PLUS_SECURE_MODE(0x00000008),
        UID_MODE(0x00000010),
        URL_MODE(0x00000020),
        NEWBORN_MODE(0x00000040),
        TARGET_SPEED_CHANGEABLE(0x00000080),
        SETTINGS_UPDATE_BLE_FUTURE(0x00000100),
        STATUS_SUPPORTED(0x00000200),
        SETTINGS_UPDATE_BLE_LEGACY(0x00000400),
        SETTINGS_UPDATE_BLE_UNENCRYPTED(0x00000800),
        SETTINGS_UPDATE_BLE_AES128CMAC(0x00001000),
        FIRMWARE_UPDATE_BLE_LEGACY(0x00002000),
        FIRMWARE_UPDATE_BLE_UNENCRYPTED(0x00004000),
        FIRMWARE_UPDATE_BLE_AES128CMAC(0x00008000),
        BLE_REQUEST_SUPPORTED(0x00010000),
        IBEACON_PLUS_UID_MODE(0x00020000),
        TEMP(0x00040000),
        LOCAL_NAME_CHANGABLE(0x00080000),
        AD_SCHEMA(0x00100000),
        TWO_KEY(0x00200000),
        CHANNEL_MASK(0x00400000),
        EDDYSTONE_SERVICE(0x00800000),
        CONTENT_BYTES(0x01000000),
        ONE_KEY(0x02000000);

        private int mValue;

        BCBeaconUpdates$BCFeatureFlags(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

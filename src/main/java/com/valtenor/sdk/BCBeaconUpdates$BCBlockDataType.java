package com.valtenor.sdk;

/**
 * The records are filtered by comparing the parsed type string with getValue. The temperature type
 * is 15 while its ordinal is 1.
 */
public enum BCBeaconUpdates$BCBlockDataType {
        BC_BLOCK_DATA_TYPE_CUSTOM(0),       // No particular meaning or this is a custom block.
        BC_BLOCK_DATA_TEMP_IN_CELCIUS(15);  // Block contains temperature value in one degree unit celcius.

        private int mValue;

        BCBeaconUpdates$BCBlockDataType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

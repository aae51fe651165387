package com.valtenor.sdk;

// Block Data
    public enum BCBeaconUpdates$BCBlockDataEncoding {
        /**
         * The codes 0 to 2 come from getValue. Block data records hold the encoding as a string.
         */
        BC_BLOCK_DATA_ENCODING_NONE(0),     // No encoding
        BC_BLOCK_DATA_ENCODING_UTF8(1),     // Block data is UTF8 encoded.
        BC_BLOCK_DATA_ENCODING_JSON(2);     // Block data is JSON encoded and contains UTF8 characters.

        private int mValue;

        BCBeaconUpdates$BCBlockDataEncoding(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

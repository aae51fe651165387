/*
 * Smooths a beacon's RSSI within one scan session; samples outside -100 to -1 are ignored.
 */
package com.valtenor.sdk;

class RssiFilter {
    /**
     * filtered rssi for record
     */
    private int filteredRssi = 0;
    /**
     * initial bias for the filter
     */
    private int seedRssi = 0;

    /**
     * smoothed rssi
     */
    private int rssi = 0;

    private int lastRawRssi = 0;
    private int fallbackUsed = 0;
    public RssiFilter() {

    }

    /**
     *
     * @param seed filter whose rssi seeds this one
     */
    public RssiFilter(RssiFilter seed) {
        // The seed's smoothed value pre-fills filteredRssi and biases the first sample, so
        // getFilteredRssi is already negative before any sample if the seed had one.
        if (seed != null) {
            // set seed to first
            this.seedRssi = this.filteredRssi = seed.getRssi();
        }
    }

    public int getRssi() {
        return rssi;
    }

    private static final float exponentUp = .3f;
    private static final float exponentDown = .2f;

    public void addSample(String mac, int rssiNew) {

        // 处理错误的rssi
        if (rssiNew >= 0 || rssiNew < -100) {
            return;
        }

        boolean ios8filters = ServiceLocator.getInstance().getSettings().useRssiSmoothing();
        if (ios8filters) {
            // A smoothed value of 0 means no sample yet. Example: seed -60 and a first sample of
            // -75 give (-75 - 120) / 3 = -65.
            if (rssi == 0) {
                rssi = rssiNew;

                // bias toward the seed rssi
                if (seedRssi < 0) {
                    rssi = Math.round((float)(rssiNew + (2 * seedRssi)) / 3);
                }

            } else {
                // Rises faster than it falls: from -70, a sample of -60 gives -67 and a sample of
                // -80 gives -72.
                rssi = Math.round(rssi
                        + ((rssiNew > rssi ? exponentUp : exponentDown) * (rssiNew - rssi)));
            }
            filteredRssi = rssi;
        } else {
            fallbackUsed = 1;
            lastRawRssi = rssiNew;
            rssi = rssiNew;
            filteredRssi = rssiNew;
        }
    }

    public int getFilteredRssi() {
        return filteredRssi;
    }
}

/*
 * Orders beacons by accuracy for Collections.sort. Beacons with a negative accuracy go after the
 * others when ascending and before them when descending.
 */
package com.valtenor.sdk;

import java.util.Comparator;

final class AccuracyComparator implements Comparator {
    final boolean ascending;


    AccuracyComparator(boolean ascending) {
        this.ascending = ascending;
    }

    public int compareAccuracy(BCBeacon lhs, BCBeacon rhs) {

        // Two negative accuracies compare equal. When both are non-negative, compareTo on the
        // accuracy values decides the order, so 1.5 sorts before 3.0.
        if ((lhs.getAccuracy() < 0 || rhs.getAccuracy() < 0)) {
            if (lhs.getAccuracy() < 0 && rhs.getAccuracy() < 0)
                return 0;

            if (lhs.getAccuracy() < 0) {
                return (ascending) ? 1 : -1;
            }
            if (rhs.getAccuracy() < 0) {

                return (ascending) ? -1 : 1;
            }
        }


        return lhs.getAccuracy().compareTo(rhs.getAccuracy());

    }


    @Override
    public int compare(Object lhs, Object rhs) {
        return compareAccuracy((BCBeacon) lhs, (BCBeacon) rhs);
    }
}
